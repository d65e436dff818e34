/*
 * Turns a millisecond timestamp into a Chinese relative-age label ("刚刚", minutes, hours, days,
 * months or years ago) read against the current clock, and keeps per-thread date formatters.
 */
package com.beldarix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间处理工具类
 * 
 */
public class TimeUtil
{
    
    /**
     * Each thread gets its own SimpleDateFormat, built lazily on its first get(), because
     * SimpleDateFormat keeps mutable state and is not thread-safe; "kk" is hour of day 1-24.
     */
    private static final ThreadLocal<SimpleDateFormat> minuteFormat = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat initialValue()
        {
            return createFormat();
        }
        
        protected SimpleDateFormat createFormat()
        {
            return new SimpleDateFormat("yyyy-MM-dd kk:mm");
        }
    };
    
    /**
     * Same per-thread scheme as minuteFormat, for date-only text.
     */
    private static final ThreadLocal<SimpleDateFormat> dayFormat = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat initialValue()
        {
            return createFormat();
        }
        
        protected SimpleDateFormat createFormat()
        {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    

	/**
	 * <pre>
	 * 格式化时间戳
	 * 1.时间戳小于等于0，或当前时间和传入的时间相差的秒数小于60秒，显示--刚刚
	 * 2.当前时间和传入的时间相差的秒数大于等于60秒,小于60*60秒,整数分钟--X分钟前
	 * 3.当前时间和传入的时间相差的秒数大于等于60*60秒，小于60*60秒*24,整数小时-X小时前
	 * 4.当前时间和传入的时间相差的秒数大于等于60*60秒*24秒，小于60*60秒*24*30,整数天--X天前
	 * 5.当前时间和传入的时间相差的秒数大于等于60*60秒*24*30，小于60*60秒*24*30*12,整数月数--X个月前
	 * 6.当前时间和传入的时间相差的秒数大于等于60*60秒*24*30*12,整数年数--X年前
	 * </pre>
	 * @param startTime 开始时间，毫秒
	 * @return
	 */
	public static String formatTimeAgo(long startTime) {

		String sRet = null;

		// A zero or negative timestamp reads as "just now" without consulting the clock.
		if (startTime <= 0) {
			sRet = ("刚刚");
		} else {
			Date now = new Date();
			// Whole seconds elapsed; a future startTime gives a negative value, which falls into
			// the "刚刚" branch.
			long duration = (now.getTime() - startTime) / 1000;

			if (duration < 60) {// 1分钟内，显示刚刚
				sRet = ("刚刚");
			} else if (duration >= 60 && duration < 60 * 60) {// 1小时内，显示分钟数
				sRet = String.valueOf((int) duration / 60) + "分钟前";
			} else if (duration >= 60 * 60 && duration < 60 * 60 * 24) {// 1天内，显示小时数
				// The cast applies to duration before dividing, so the result truncates: 5400 s
				// (90 minutes) gives 1 → "1小时前".
				sRet = String.valueOf((int) duration / (60 * 60)) + "小时前";
			} else if (duration >= 60 * 60 * 24
					&& duration < 60 * 60 * 24 * 30) {// 30天内，显示天数
				sRet = String.valueOf((int) duration / (60 * 60 * 24)) + "天前";
			} else if (duration >= 60 * 60 * 24 * 30
					&& duration < 60 * 60 * 24 * 30 * 12) {// 12个月内，显示月数
				// A month counts as 30 days and a year as 360 days, so 400 days (34,560,000 s) is
				// past 31,104,000 s and yields "1年前".
				sRet = String.valueOf((int) duration / (60 * 60 * 24 * 30)) + "个月前";
			} else if (duration >= 60 * 60 * 24 * 30 * 12) {// 12个月及以上，显示年数
				sRet = String.valueOf((int) duration / (60 * 60 * 24 * 30 * 12)) + "年前";
			}
		}

		return sRet;
	}
    
}
