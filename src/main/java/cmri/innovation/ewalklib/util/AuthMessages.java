/*
 * Maps login and logout result codes to string resource IDs and builds error text for the user.
 * When a code has no mapping, it falls back to a result description stored in preferences. It also
 * keeps one error record of three levels and a description, which setErrInfo fills and
 * clearErrInfo resets. Every field is static, so the last call wins for all callers in the
 * process.
 */
package cmri.innovation.ewalklib.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.zentezo.g3wlan.client.R;

/**
 * 认证过程中各种错误码对应的错误信息
 */
public class AuthMessages {
    /**
     * SparseIntArray.get returns 0 for a missing code, which the message methods treat as having
     * no mapping.
     */
    private static SparseIntArray mLoginMessage = new SparseIntArray();
    private static SparseIntArray mLogoutMessage = new SparseIntArray();
    
    private static int error_level_1;
    private static int error_level_2;
    private static int error_level_3;
    private static String error_desc;
    private static boolean isErr = false;
    static {
        mLoginMessage.put(-1, R.string.error_login_network_exception);
        mLoginMessage.put(-4, R.string.error_login_client_error);
        mLoginMessage.put(-7, R.string.error_login_invalid_portal);
        mLoginMessage.put(-5, R.string.error_login_invalid_AC);
        mLoginMessage.put(-6, R.string.error_login_account_not_same);
        mLoginMessage.put(-9, R.string.error_login_ip_not_same);


        mLoginMessage.put(1, R.string.error_login_1);
        mLoginMessage.put(2, R.string.error_login_2 );
        mLoginMessage.put(3, R.string.error_login_3);
        mLoginMessage.put(7, R.string.error_login_7);
        mLoginMessage.put(8, R.string.error_login_8);
        mLoginMessage.put(15, R.string.error_login_15);
        mLoginMessage.put(17, R.string.error_login_17);
        mLoginMessage.put(26, R.string.error_login_26);
        mLoginMessage.put(40, R.string.error_login_40);
        mLoginMessage.put(55, R.string.error_login_55 );
        mLoginMessage.put(105, R.string.error_login_105);
        mLoginMessage.put(106, R.string.error_login_106);
        mLoginMessage.put(107, R.string.error_login_107);
        mLoginMessage.put(108, R.string.error_login_108);
        mLoginMessage.put(109, R.string.error_login_109);
        mLoginMessage.put(-11, R.string.error_login_unknown_code);
        mLoginMessage.put(-10, R.string.error_login_ssid);

        mLogoutMessage.put(-1, R.string.error_logout_network_exception);
        mLogoutMessage.put(-7, R.string.error_logout_invalid_portal);
        mLogoutMessage.put(-4, R.string.error_logout_client_error );
        mLogoutMessage.put(-9, R.string.error_logout_ip_changed);



        mLogoutMessage.put(9, R.string.error_ac_name_not_match);

        mLogoutMessage.put(7, R.string.error_logout_7);
        mLogoutMessage.put(11, R.string.error_logout_11);
        mLogoutMessage.put(18, R.string.error_logout_18);
        mLogoutMessage.put(-11, R.string.error_logout_unknown_code);
        isErr = false;
    }

    /**
     * Known codes use their fixed resource text and ignore the stored description. For unknown
     * codes with no stored description, the generic unknown-code text is used; otherwise the
     * description gets the code plus 1000. Example: code 42 with description D gives D followed by
     * the error-code format filled with 1042.
     */
    public static String getLoginErrorMessage(int code, Context context) {
        String desc = AuthPreferences.loadPortalInfos(context,"ewalk.result.description", "");
        int resId = mLoginMessage.get(code);
        
        if(resId == 0){
            if(TextUtils.isEmpty(desc)){
                desc = context.getString(R.string.error_login_unknown_code);
            }
            else{
                String format = context.getString(R.string.ewalk_lib_error_code);
                desc = desc + String.format(format, Integer.toString(code + 1000));
            }
        }
        else{
            desc = context.getString(resId);
        }
        return desc;
    }

    /**
     * Same lookup as getLoginErrorMessage, but with the logout table and an offset of 2000, so
     * code 42 shows 2042.
     */
    public static String getLogoutErrorMessage(int code, Context context) {
        String desc = AuthPreferences.loadPortalInfos(context,"ewalk.result.description", "");
        int resId = mLogoutMessage.get(code);
        
        if(resId == 0){
            if(TextUtils.isEmpty(desc)){
                desc = context.getString(R.string.error_logout_unknown_code);
            }
            else{
                String format = context.getString(R.string.ewalk_lib_error_code);
                desc = desc + String.format(format, Integer.toString(code + 2000));
            }
        }
        else{
            desc = context.getString(resId);
        }
        return desc;
    }

	/**
	 * A null log is stored as an empty string, so error_log does not return null after this call.
	 */
	public static void setErrInfo(int error1, int error2, int error3, String log) {
		error_level_1 = error1;
		error_level_2 = error2;
		error_level_3 = error3;
		if (log != null) {
			error_desc = log;
		} else {
			error_desc = "";
		}
		isErr = true;
	}

	/**
	 * True from a setErrInfo call until clearErrInfo.
	 */
	public static boolean isError() {
		return isErr;
	}

	public static int error1() {
		return error_level_1;
	}

	public static int error2() {
		return error_level_2;
	}

	public static int error3() {
		return error_level_3;
	}

	public static String error_log() {
		return error_desc;
	}

	public static void clearErrInfo() {
		error_level_1 = 0;
		error_level_2 = 0;
		error_level_3 = 0;
		error_desc = "";
		isErr = false;
	}
}
