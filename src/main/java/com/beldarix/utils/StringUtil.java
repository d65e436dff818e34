package com.beldarix.utils;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 字符串工具类
 * 
 */
public class StringUtil
{
	/** 默认值 */
	public static String defaultValue="";
	
	/** 日期格式化对象 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/** 手机号的正则表达式 */
	public final static Pattern phonePattern = Pattern
			.compile("^(?:(?:13[0-9])|(?:15[^4,\\D])|(?:18[0,5-9]))\\d{8}$");
	
	/**
	 * 判断一个字符串是否为NULL或空
	 * 
	 * @param s
	 *            待校验字符
	 * @return boolean 如果为null或空，则返回true,否则返回false
	 */
	public static boolean isEmpty(String s)
	{
		return isBlankOrNull(s);
	}
	
	/**
	 * <p>
	 * 判断一个字符串是否为空字符串，如果为NULL或则：""、" "、"null"， 则返回true
	 * </p>
	 * 
	 * @param s 待校验的字符串
	 * @return boolean 如果为null或空，则返回true，否则返回false
	 */
	public static boolean isBlankOrNull(String s)
	{
		return "".equals(s) || s == null || s.trim().compareTo("") == 0
				|| s.equals("null");
	}
	
	/**
	 * 获取jsonObject中指定key的值
	 * @param result json对象
	 * @param key
	 * @return
	 */
	public static String getJsonString(JSONObject result, String key) {
		String sRet = "";

		try {
			sRet = result.getString(key);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sRet;
	}
	
	/**
	 * 获取jsonObject中指定key的值
	 * @param result json对象
	 * @param key
	 * @return
	 */
	public static int getJsonInt(JSONObject result, String key) {
		int iRet = 0;

		try {
			iRet = result.getInt(key);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}
	
	/**
	 * 查找 指定规则  第N次匹配结果的位置
	 * @param str 查找的字符串
	 * @param n 匹配次数
	 * @param regex 规则表达式
	 * @return 位置索引
	 */
	public static int indexOfNthMatch(String str, int n, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		int count = 0;
		while (matcher.find()) {
			count++;
			if (count == n) {
				break;
			}
		}
		return matcher.start();
	}
}
