/*
 * Reads and writes values in one private SharedPreferences file named by PREF_NAME_AUTH_INFOS.
 * Reads open the file each time and return the given default when a key is absent. All writes go
 * through one static editor created from the first context that writes. They stay pending until
 * commit() is called, so puts from every caller are saved together at that point.
 */
package cmri.innovation.ewalklib.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AuthPreferences {
    public static final String CMCC = "CMCC-WEB";
    public static final String CMCC_EDU = "CMCC-EDU";
    public static final String PREF_NAME_AUTH_INFOS = "cmri.innovation.ewalk.auth.infos";
    /**
     * Created on the first write and kept after commit, so later puts reuse it.
     */
    private static SharedPreferences.Editor prefsEditor;

    /**
     * 取Preferences中为String类型的值
     * 
     * @param context
     * @param key
     * @return
     */
    public static String getStringPreference(Context context, String key) {
        // A missing key gives an empty string.
        return getStringPreference(context, key, "");
    }

    public static String getStringPreference(Context context, String key,String defVal) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_NAME_AUTH_INFOS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, defVal);
        return value;
    }

    /**
     * 取Preferences中为boolean类型的值
     * 
     * @param context
     * @param key
     * @param defValue
     *            若没有从PRF中取到，则返回此值
     * @return
     */
    public static boolean getPreferenceBoolean(Context context, String key,
            boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_NAME_AUTH_INFOS, Context.MODE_PRIVATE);
        boolean value = prefs.getBoolean(key, defValue);
        return value;
    }
    
    public static int getPreferenceInt(Context context, String key, int defValue){
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_NAME_AUTH_INFOS, Context.MODE_PRIVATE);
        int value = prefs.getInt(key, defValue);
        return value;
    }

    public static void setPreference(Context context, String key, boolean value) {
        if (prefsEditor == null) {
            prefsEditor = context.getSharedPreferences(PREF_NAME_AUTH_INFOS,
                    Context.MODE_PRIVATE).edit();
        }
        prefsEditor.putBoolean(key, value);
    }
    
    public static void setPreference(Context context, String key, int value){
        if (prefsEditor == null) {
            prefsEditor = context.getSharedPreferences(PREF_NAME_AUTH_INFOS,
                    Context.MODE_PRIVATE).edit();
        }
        prefsEditor.putInt(key, value);
    }

    public static void setPreference(Context context, String key, String value) {
        if (prefsEditor == null) {
            prefsEditor = context.getSharedPreferences(PREF_NAME_AUTH_INFOS,
                    Context.MODE_PRIVATE).edit();
        }
        prefsEditor.putString(key, value);
    }

    /**
     * 存放portal的一些基本信息
     * @param context
     * @param key
     * @param infos
     */
    public static void savePortalInfos(Context context, String key, String infos){
    	if (prefsEditor == null) {
            prefsEditor = context.getSharedPreferences(PREF_NAME_AUTH_INFOS,
                    Context.MODE_PRIVATE).edit();
        }
    	prefsEditor.putString(key, infos);
    }
    
    /**
     * Reads what savePortalInfos stored; AuthMessages reads the result description through this
     * method.
     */
    public static String loadPortalInfos(Context context, String key, String defValue){
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_NAME_AUTH_INFOS, Context.MODE_PRIVATE);
        String value = prefs.getString(key, defValue);
        return value;
    }
    
    /**
     * The stored key is key followed by selectedNetType, so each network type has its own entry:
     * key "url" with CMCC gives "urlCMCC-WEB".
     */
    public static void saveLogoutInfos(Context context, String key, String infos, String selectedNetType){
        if (prefsEditor == null) {
            prefsEditor = context.getSharedPreferences(PREF_NAME_AUTH_INFOS,
                    Context.MODE_PRIVATE).edit();
        }
        prefsEditor.putString(key + selectedNetType, infos);
    }
    
    /**
     * Must be given the same selectedNetType used when saving, or the default comes back.
     */
    public static String loadLogoutInfos(Context context, String key, String defValue, String selectedNetType){
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME_AUTH_INFOS, Context.MODE_PRIVATE);
        return prefs != null ? prefs.getString(key + selectedNetType, defValue) : defValue;
    }
    
    /**
     * Writes all pending puts synchronously; does nothing if no write has happened yet.
     */
    public  static void commit() {
        if( prefsEditor != null ) {
            prefsEditor.commit();
        }
    }
}
