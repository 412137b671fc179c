/*
 * Keeps per-network login settings in shared preferences for two account kinds, CMCC and
 * education. These are account and password, auto-login, remember-password and prompt flags, plus
 * the last successfully logged-in credentials. Every method is a static one-key read or write
 * through PreferencesUtils, except the paired saves and loadOldUserInfosIfNeed. That method copies
 * the older single-account keys into both account kinds once, guarded by a flag that defaults to
 * true and is cleared at the end. Defaults differ by key: remember-password and the save-info
 * prompt read as true when unset, while auto-login and the remember-account prompts read as false.
 */
package com.zentezo.g3wlan.client.business;

import android.content.Context;
import android.text.TextUtils;

import com.zentezo.g3wlan.client.util.PreferencesUtils;

/**
 * The key strings below are the names persisted on the device; renaming one makes existing saved
 * values read back as their default.
 */
public class MultiAccountManager {
	/**
	 * 旧用户名
	 */
	public static final String PREF_OLD_ACCOUNT = "phone_num";
	/**
	 * 旧密码
	 */
	public static final String PREF_OLD_PASSWORD = "password";
	/**
	 * 本次成功登录的用户名
	 */
	public static final String PREF_LOGINED_ACC = "phone_valid_num";
	/**
	 * 本次成功登录的密码
	 */
	public static final String PREF_LOGINED_PWD = "valid_password";
	
	/**
	 * 是否是导入已有帐号信息
	 */
	public static final String PREF_NEED_IMPORT_ACCOUNT_INOFS = "need_import_account_info";

	/**
	 * cmcc帐号
	 */
	public static final String PREF_CMCC_ACCOUNT = "pref_cmcc_account";
	/**
	 * cmcc密码
	 */
	public static final String PREF_CMCC_PASSWORD = "pref_cmcc_pwd";
	/**
	 * cmcc登陆账号
	 */
	public static final String PREF_CMCC_LOGINED_ACC = "cmcc_logined_account";

	/**
	 * 教育账号
	 */
	public static final String PREF_EDU_ACCOUNT = "pref_edu_account";
	/**
	 * 教育密码
	 */
	public static final String PREF_EDU_PASSWORD = "pref_edu_pwd";
	/**
	 * edu登陆账号
	 */
	public static final String PREF_EDU_LOGINED_ACC = "edu_logined_account";

	/**
	 * 旧版本是否自动登录
	 */
	public static final String PREF_AUTO_LOGIN = "auto_login";
	/**
	 * 是否需要自动登录
	 */
	public static final String PREF_NEED_AUTO_LOGIN = "pref_need_auto_login";
	/**
	 * 旧版本是否记住密码
	 */
	public static final String PREF_REMEMBER_PWD = "remeber_pwd";
	/**
	 * cmcc是否自动登陆
	 */
	public static final String PREF_IS_NEED_AUTO_LOGIN_CMCC = "cmcc_need_auto_login";
	/**
	 * edu是否自动登陆
	 */
	public static final String PREF_IS_NEED_AUTO_LOGIN_EDU = "cmcc_edu_auto_login";

	/**
	 * cmcc是否记住密码
	 */
	public static final String PREF_REMEMBER_CMCC_PWD = "remember_cmcc_pwd";
	/**
	 * edu是否记住密码
	 */
	public static final String PREF_REMEMBER_EDU_PWD = "remember_edu_pwd";
	
	/**
	 * 是否需要在登陆成功后提示保存用户信息
	 */
	public static final String PREF_IS_NEED_PROMPT_SAVE_USER_INFO = "is_need_prompt_save_user_info";
	
	/**
	 * 是否需要在登陆成功后提示记住cmcc帐号
	 */
	public static final String PREF_PROMPT_REMEMBER_CMCC_ACCOUNT = "remember_cmcc_account";
	/**
	 * 是否需要在登陆成功后提示记住edu帐号
	 */
	public static final String PREF_PROMPT_REMEMBER_EDU_ACCOUNT = "remember_edu_account";
	
	/**
	 *  是否从旧版本的数据中导入用户名和密码
	 */
	public static final String PREF_IS_LOAD_ACCOUNT_AND_PWD = "pref_isloadOldAccountAndPwd";
	
	/**
	 * 设置是否是导入的帐号
	 * @param isImportedAccount
	 */
	public static void setImportedAccount(Context context,boolean isImportedAccount) {
		PreferencesUtils.setPreference(context, PREF_NEED_IMPORT_ACCOUNT_INOFS, isImportedAccount);
	}
	/**
	 * 是否是导入的帐号
	 * @param context
	 * @return
	 */
	public static boolean isImportedAccount(Context context) {
		// Reads false when the key was never written.
		return PreferencesUtils.getPreferenceBoolean(context, PREF_NEED_IMPORT_ACCOUNT_INOFS, false);
	}
	
	
	
	
	/**
	 * Writes the value as given with no null or empty check, unlike saveCmccAcountAndPwd.
	 */
	public static void setCmccAccount(Context context,String cmccAccount) {
		PreferencesUtils.setPreference(context, PREF_CMCC_ACCOUNT, cmccAccount);
	}
	
	public static void setEduAccount(Context context,String eduAccount) {
		PreferencesUtils.setPreference(context, PREF_EDU_ACCOUNT, eduAccount);
	}
	
	public static void setEduPwd(Context context,String eduPwd) {
		PreferencesUtils.setPreference(context, PREF_EDU_PASSWORD, eduPwd);
	}

	public static void setCmccPwd(Context context,String cmccPwd) {
		PreferencesUtils.setPreference(context, PREF_CMCC_PASSWORD, cmccPwd);
	}
	
	/**
	 * Each of these getters returns an empty string when nothing has been stored under its key.
	 */
	public static String getCmccAccount(Context context) {
		return PreferencesUtils.getStringPreference(context, PREF_CMCC_ACCOUNT, "");
	}
	
	public static String getEduAccount(Context context) {
		return PreferencesUtils.getStringPreference(context, PREF_EDU_ACCOUNT, "");
	}
	
	public static String getCmccPwd(Context context) {
		return PreferencesUtils.getStringPreference(context, PREF_CMCC_PASSWORD, "");
	}
	
	public static String getEduPwd(Context context) {
		return PreferencesUtils.getStringPreference(context, PREF_EDU_PASSWORD, "");
	}
	
	/**
	 * Writes only when both account and password are non-null, so a pair is never half-updated; if
	 * either is null, nothing changes.
	 */
	public static void saveCmccAcountAndPwd(Context context,String acc,String pwd){
		//---------save cmcc username and pwd--------------
		//重新保存一次cmcc帐号
		if(acc!=null&&pwd!=null){
			PreferencesUtils.setPreference(context, PREF_CMCC_ACCOUNT, acc);
			PreferencesUtils.setPreference(context, PREF_CMCC_PASSWORD, pwd);
		}	
	}
	
	/**
	 * Same all-or-nothing rule as saveCmccAcountAndPwd, applied to the education keys.
	 */
	public static void saveEduAcountAndPwd(Context context,String eduAcc,String eduPwd) {
		if(eduAcc!=null&&eduPwd!=null){
				PreferencesUtils.setPreference(context, PREF_EDU_ACCOUNT, eduAcc);
				PreferencesUtils.setPreference(context, PREF_EDU_PASSWORD, eduPwd);	
			}	
	}
	
	/**
	 * 如果需要则从老的用户名和密码中进行迁移
	 */
	public static void loadOldUserInfosIfNeed(Context context) {
		// Defaults to true, so the first call after install or upgrade runs the migration;
		// afterwards the flag is false and this method does nothing.
		boolean isNeedLoadUserInfo = PreferencesUtils.getPreferenceBoolean(context, PREF_IS_LOAD_ACCOUNT_AND_PWD, true);
		if(isNeedLoadUserInfo){
			//加载旧版本的用户名和密码
			String oldAcc = PreferencesUtils.getStringPreference(context, PREF_OLD_ACCOUNT, "");
			// The old account is copied into both kinds even when it is empty, which overwrites
			// any CMCC or education account already stored.
			PreferencesUtils.setPreference(context, PREF_CMCC_ACCOUNT, oldAcc);
			PreferencesUtils.setPreference(context, PREF_EDU_ACCOUNT, oldAcc);
			//有旧账户时标记为导入的帐号
			if(!TextUtils.isEmpty(oldAcc))
				setImportedAccount(context, true);
			//加载旧用户密码
			String oldPwd = PreferencesUtils.getStringPreference(context, PREF_OLD_PASSWORD, "");
			// Defaults to true when the old key is absent; the same value becomes the remember
			// flag for both kinds.
			boolean is_remember_old_pwd = PreferencesUtils.getPreferenceBoolean(context, PREF_REMEMBER_PWD, true);
			PreferencesUtils.setPreference(context, PREF_REMEMBER_CMCC_PWD, is_remember_old_pwd);
			PreferencesUtils.setPreference(context, PREF_REMEMBER_EDU_PWD, is_remember_old_pwd);
			// When the old setting was not to remember, the existing CMCC and education passwords
			// are left as they were.
			if(is_remember_old_pwd){//如果记住旧密码，则设置为旧密码
				PreferencesUtils.setPreference(context, PREF_CMCC_PASSWORD, oldPwd);
				PreferencesUtils.setPreference(context, PREF_EDU_PASSWORD, oldPwd);
			}				
			//设置自动登陆的设置为旧的
			boolean oldIsAutoLogin = PreferencesUtils.getPreferenceBoolean(context, PREF_AUTO_LOGIN, false);
			PreferencesUtils.setPreference(context, PREF_IS_NEED_AUTO_LOGIN_EDU, oldIsAutoLogin);
			PreferencesUtils.setPreference(context, PREF_IS_NEED_AUTO_LOGIN_CMCC, oldIsAutoLogin);
			
			//记录已经读取过旧版本用户名和密码的信息，以后不需要再加载了
			PreferencesUtils.setPreference(context, PREF_IS_LOAD_ACCOUNT_AND_PWD, false);
		}
	}
	
	public static void setIsAutoLoginCmcc(Context context,boolean isAutoLoginCmcc) {
		PreferencesUtils.setPreference(context, PREF_IS_NEED_AUTO_LOGIN_CMCC, isAutoLoginCmcc);
	}
	
	public static boolean getIsAutoLoginCmcc(Context context){
		// Auto-login getters default to false when unset.
		return PreferencesUtils.getPreferenceBoolean(context, PREF_IS_NEED_AUTO_LOGIN_CMCC, false);
	}
	
	public static void setIsAutoLoginEdu(Context context,boolean isAutoLoginEdu) {
		PreferencesUtils.setPreference(context, PREF_IS_NEED_AUTO_LOGIN_EDU, isAutoLoginEdu);
	}
	
	public static boolean getIsAutoLoginEdu(Context context){
		return PreferencesUtils.getPreferenceBoolean(context, PREF_IS_NEED_AUTO_LOGIN_EDU, false);
	}

	public static void setRememberCmccPwd(Context context,boolean isRememberCmccPwd){
		PreferencesUtils.setPreference(context, PREF_REMEMBER_CMCC_PWD, isRememberCmccPwd);
	}
	
	public static boolean getIsRememberCmccPwd(Context context){
		// Remember-password getters default to true, matching the migration's default for the old
		// setting.
		return PreferencesUtils.getPreferenceBoolean(context, PREF_REMEMBER_CMCC_PWD, true);
	}
	
	public static void setRememberEduPwd(Context context,boolean isRememberEduPwd){
		PreferencesUtils.setPreference(context, PREF_REMEMBER_EDU_PWD, isRememberEduPwd);
	}
	
	public static boolean getIsRememberEduPwd(Context context){
		return PreferencesUtils.getPreferenceBoolean(context, PREF_REMEMBER_EDU_PWD, true);
	}
	
	
	public static boolean checkIsNeedPrompt(Context context) {
		// Defaults to true, so the save-info prompt is asked for until setPromptUserInfos stores
		// false.
		return PreferencesUtils.getPreferenceBoolean(context, PREF_IS_NEED_PROMPT_SAVE_USER_INFO, true);
	}
	public static void setPromptUserInfos(Context context,boolean promptUserInfos) {
		PreferencesUtils.setPreference(context, PREF_IS_NEED_PROMPT_SAVE_USER_INFO, promptUserInfos);
	}
	/**
	 * Stores the account of the latest successful login under its own key, separate from the
	 * per-kind CMCC and education values.
	 */
	public static void setLastLoginedAccount(Context context,
			String loginedAccount) {
		PreferencesUtils.setPreference(context, PREF_LOGINED_ACC, loginedAccount);
	}
	public static void setLastLoginPwd(Context context, String loginedPwd) {
		PreferencesUtils.setPreference(context, PREF_LOGINED_PWD, loginedPwd);
	}
	public static String getLastLoginedAccount(Context context) {
		// Returns an empty string until a login has been recorded.
		return PreferencesUtils.getStringPreference(context, PREF_LOGINED_ACC, "");
	}
	public static String getLastLoginedPwd(Context context) {
		return PreferencesUtils.getStringPreference(context, PREF_LOGINED_PWD, "");
	}
	
	public static boolean isNeedPromptRememberCmccAccount(Context context) {
		// Both remember-account prompt getters default to false until set.
		return PreferencesUtils.getPreferenceBoolean(context, PREF_PROMPT_REMEMBER_CMCC_ACCOUNT, false);
	}
	public static void setPromptRememberCmccAccount(Context context,boolean isNeed) {
		PreferencesUtils.setPreference(context, PREF_PROMPT_REMEMBER_CMCC_ACCOUNT, isNeed);
	}

	public static boolean isNeedPromptRememberEduAccount(Context context) {
		return PreferencesUtils.getPreferenceBoolean(context, PREF_PROMPT_REMEMBER_EDU_ACCOUNT, false);
	}
	public static void setPromptRememberEduAccount(Context context,
			boolean isPrompt) {
		PreferencesUtils.setPreference(context, PREF_PROMPT_REMEMBER_EDU_ACCOUNT, isPrompt);
	}
	
	public static boolean isNeedAutoLogin(Context context) {
		// Separate from the per-kind auto-login flags; defaults to false.
		return PreferencesUtils.getPreferenceBoolean(context, PREF_NEED_AUTO_LOGIN, false);
	}
	public static void setIsNeedAutoLogin(Context context,boolean isNeedAutoLogin) {
		PreferencesUtils.setPreference(context, PREF_NEED_AUTO_LOGIN, isNeedAutoLogin);
	}
	
}
