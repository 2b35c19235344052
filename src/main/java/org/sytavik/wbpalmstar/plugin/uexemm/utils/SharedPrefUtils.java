/*
 * Thin static wrappers that read and write typed values in a named SharedPreferences file, opening
 * that file by name on every call. Writers skip empty keys and persist with commit, which writes
 * synchronously and returns only after storing. Readers return the caller's default when a key is
 * absent, or an empty string for the three-argument getString. SafetyVerify reads values such as
 * appTotalTime and erased_data_flg from the "app" file through this class.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

/**
 * sharedpreference操作帮助类
 */
public class SharedPrefUtils {
    /**
     * Every method opens its file with this one mode. MODE_MULTI_PROCESS asks the platform to
     * reload the file when another process has changed it.
     */
    private static final int sharedPrefMode = Context.MODE_MULTI_PROCESS;

    /**
     * *@ Description 设置String型
     */
    public static void putString(Context context, String spName,String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        // A null or empty key turns the call into a no-op instead of storing under an empty name.
        if (!TextUtils.isEmpty(key)) {
            sp.edit().putString(key, value).commit();
        }
    }
    
    
    /**
     * *@ Description 设置String型数组
     */
    public static void putStringArray(Context context,String spName,String[] keyArray, String[] valueArray) {
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        // Keys and values are paired by index, so valueArray must be at least as long as keyArray.
        // Each pair is committed separately, so a failure part-way leaves the earlier pairs
        // stored.
        for (int i = 0; i < keyArray.length; i++) {
            if (!TextUtils.isEmpty(keyArray[i])) {
                sp.edit().putString(keyArray[i], valueArray[i]).commit();
            }
        }
    }
    
    /**
     * *@ Description 设置int型数组
     */
    public static void putIntArray(Context context ,String spName,String[] keyArray, int[] valueArray) {
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        // Same index pairing and per-entry commit as putStringArray, but with int values.
        for (int i = 0; i < keyArray.length; i++) {
            if (!TextUtils.isEmpty(keyArray[i])) {
                sp.edit().putInt(keyArray[i], valueArray[i]).commit();
            }
        }
    }
    /**
     * *@ Description 设置long型
     */
    public static void putLong(Context context, String spName,String key, Long value) {

        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        if (!TextUtils.isEmpty(key)) {
            // The value must be non-null, because it is unboxed for putLong.
            sp.edit().putLong(key, value).commit();
        }
    }
    /**
     * *@ Description 设置boolean型
     */
    public static void putBoolean(Context context, String spName,String key, Boolean value) {

        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        if (!TextUtils.isEmpty(key)) {
            // The value must be non-null, because it is unboxed for putBoolean.
            sp.edit().putBoolean(key, value).commit();
        }
    }

    /**
     * *@ Description 获取String类型，默认值为空字符串
     */
    public static String getString(Context context, String spName, String key) {
        // A missing key yields "", so an absent key cannot be told apart from a stored empty
        // string; the four-argument form takes another default.
        return context.getSharedPreferences(spName, sharedPrefMode).getString(key, "");
    }
    
    
    /**
     * *@ Description 获取String类型
     * 
     * @param  defValue 默认值
     */
    public static String  getString(Context context,String spName,String key,String defValue){
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        return sp.getString(key, defValue);
    }
    
    /**
     * *@ Description 获取boolean类型
     * 
     * @param  defValue 默认值
     */
    public static boolean getBoolean(Context context,String spName,String key,boolean defValue){
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        // SharedPreferences throws ClassCastException when the key holds a different type, such as
        // one written with putString.
        return sp.getBoolean(key, defValue);
    }
    
    /**
     * *@ Description 获取long类型
     * 
     * @param  defValue 默认值
     */
    public static long getLong(Context context,String spName,String key,long defValue){
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        return sp.getLong(key, defValue);
    }
    
    /**
     * *@ Description 获取int类型
     * 
     * @param  defValue 默认值
     */
    public static int getInt(Context context,String spName,String key,int defValue){
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        return sp.getInt(key, defValue);
    }

    
    /**
     * *@ Description 移除一个指定key的sharedPreference
     */
    public static void remove(Context context,String spName, String key){
        // Removing an absent key still commits and leaves the file's contents unchanged.
        SharedPreferences.Editor editor = context.getSharedPreferences(spName, sharedPrefMode).edit();
        editor.remove(key);
        editor.commit();
    }
    
    
    /**
     * *@ Description 获取所有sp键值对
     */
    public static Map<String, String>  getAll(Context context,String spName){
        SharedPreferences sp = context.getSharedPreferences(spName, sharedPrefMode);
        // The cast is unchecked, so the map holds whatever types were stored. A value written by
        // putLong or putBoolean is not a String and fails only when it is used as one.
        return (Map<String, String>) sp.getAll();
    }
    
    
}
