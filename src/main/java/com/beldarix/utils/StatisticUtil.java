package com.beldarix.utils;

import android.content.Context;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;

/**
 * 百度统计工具类
 * 
 */
public class StatisticUtil {
	
	public static String appDownload = "AppDownload";			//下载安装
	public static String bgGray = "bg_gray";					//背景-灰
	public static String bgSheep = "bg_sheep";					//背景-羊皮纸
	public static String bgGreen = "bg_green";					//背景-护眼绿
	public static String bgBlue = "bg_blue";					//背景-舒泰蓝
	public static String bgPink = "bg_pink";					//背景-秋枫红
	public static String updateSlow = "UpdateSlow";				//更新缓慢
	public static String tabClick = "TabClick";					//主菜单点击
	public static String caseRead = "CaseRead";					//我的阅读-阅读
	public static String webRead = "WebRead";					//网络小说-阅读
	public static String caseDelete = "CaseDelete";				//删除
	public static String caseUpdate = "CaseUpdate";				//我的阅读-更新
	public static String addBookmark = "AddBookmark";			//阅读页面-添加书签
	public static String deleteBookmark = "DeleteBookMark";		//阅读页面-删除书签
	public static String chapterReportError = "ChapterReportError"; // 阅读页面-章节报错
	public static String nightSet = "NightSet";					//阅读页面-夜间设置
	public static String searchBook = "SearchBook";				//搜索
	public static String clearCache = "ClearCache";				//设置-清理缓存
	public static String feedBack = "FeedBack";					//设置-意见反馈
	public static String share = "Share";						//设置-分享
	public static String about = "About";						//设置-关于
	public static String switchAccount = "SwitchAccount";		//设置-切换账号
	public static String register = "Regrester";				//注册
	public static String login = "Login";						//登录
	public static String setFontsize = "SetFontsize";			//阅读设置-字号
	public static String setBackground = "SetBackground";		//阅读设置-背景
	public static String periodTimeOfNight = "PeriodTimeOfNight";//夜间时段
	public static String lineSpace = "LineSpace";				//设置-间隔距离
	public static String catchCrash = "CatchCrash";				//异常捕获
	public static String baiduLaunchAdSuccessPresent = "BaiduLauchAdSuccessPresent"; //广告显示成功
	public static String baiduLaunchAdFailPresent = "BaiduLauchAdFailPresent"; // 广告显示失败
	public static String baiduLaunchAdUseClick = "BaiduLauchAdUseClick"; // 广告点击
	public static String launchAdClickJump = "LaunchAdClickJump"; // 开屏广告点击跳过

	/**
	 * 发送百度统计事件
	 * @param context
	 * @param eventId 统计事件ID
	 * @param label 事件分类
	 */
	public static void sendEvent(Context context, String eventId, String label) {
		StatService.onEvent(context, eventId, label, 1);
	}
	
	/**
	 * <p>设置发送策略</p>
	 * <pre>
	 * {@link SendStrategyEnum}各个策略对象可进行设置
	 * </pre>
	 * @param context
	 */
	public static void setSendStrategy(Context context) {
		// 按固定时间间隔发送，不限于WIFI下
		StatService.setSendLogStrategy(context, SendStrategyEnum.SET_TIME_INTERVAL, 1, false);
	}
}
