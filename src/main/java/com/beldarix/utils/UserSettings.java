/*
 * Wraps the shared SharedPreferencesUtils instance with named accessors for reading options,
 * keeping key strings in one place; every flag defaults to true when unset.
 */
package com.beldarix.utils;

import android.content.Context;

/**
 * 用户设置工具类的封装 避免直接使用SharedPreferencesUtils易写错key值的问题
 * 
 */
public class UserSettings
{
    private SharedPreferencesUtils prefs;
    
    public UserSettings(Context context)
    {
        this.prefs = SharedPreferencesUtils.getInstance(context);
    }
    
    public boolean isReadVoice()
    {
        return prefs.getBoolean("readVoice", true);
    }
    
    public boolean isReadScreenFull()
    {
        return prefs.getBoolean("readScreenFull", true);
    }
    
    public boolean isReadAnim()
    {
        return prefs.getBoolean("readAnim", true);
    }
    
    public void setReadAnim(boolean readAnim)
    {
        // Writes the same "readAnim" key that isReadAnim reads.
        prefs.putBoolean("readAnim", readAnim);
    }
}
