/*
 * Stand-in for the statistics SDK's com.baidu.mobstat.SendStrategyEnum (the SDK is not available here).
 * Only the policy StatisticUtil sets.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
    /** send at a fixed interval */
    SET_TIME_INTERVAL
}
