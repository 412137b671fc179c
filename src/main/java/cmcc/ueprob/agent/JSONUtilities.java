/*
 * Gives each uploaded message field a constant whose string is the JSON field or preference key
 * name, and adds two static helpers for null and overlong strings.
 */
package cmcc.ueprob.agent;

/**
 * 上报消息中用到的字段名，以及字符串处理工具
 * 每个字段的key即JSON字段名或SP的键名，token为其取值或表单字段名。
 * key是常量字符串，调用方可用==比较。
 */
public enum JSONUtilities {
	tkn_type("type"), tkn_session_id("session_id"), tkn_time("time"),
	tkn_launch("launch"), tkn_terminate("terminate"), tkn_error("error"), tkn_event("event"), tkn_flush("flush"),
	tkn_tag("tag"), tkn_attribute("attribute"), tkn_label("label"), tkn_acc("acc"),
	tkn_duration("duration"), tkn_activities("activities"), tkn_context("context"),
	tkn_start_millis("start_millis"), tkn_end_millis("end_millis"), tkn_appkey("appkey"),
	tkn_header("header"), tkn_body("body"), tkn_content("content"), tkn_unknown("unknown"),
	tkn_device_mac("device_mac"), tkn_device_id("device_id"), tkn_device_imsi("device_imsi"),
	tkn_device_model("device_model"), tkn_device_manufacture("device_manufacture"),
	tkn_app_version("app_version"), tkn_version_code("version_code"),
	tkn_sdk_type("sdk_type"), tkn_sdk_version("sdk_version"), tkn_os("os"), tkn_os_version("os_version"),
	tkn_country("country"), tkn_language("language"), tkn_timezone("timezone"), tkn_resolution("resolution"),
	tkn_access("access"), tkn_access_subtype("access_subtype"), tkn_carrier("carrier"),
	tkn_lat("lat"), tkn_lng("lng"), tkn_cpu("cpu");

	private final String key;

	JSONUtilities(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns the same string as getKey, so key and token are identical for every constant.
	 */
	public String getToken() {
		return key;
	}

	/**
	 * Turns null into "" so callers can append or compare without a null check.
	 */
	public static String GetSecureStringEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Keeps the first maxLength chars, e.g. "session_id" with 7 gives "session"; str must not be
	 * null, and a negative maxLength throws.
	 */
	public static String GetRestrictLengthString(String str, int maxLength) {
		return str.length() > maxLength ? str.substring(0, maxLength) : str;
	}
}
