/*
 * Holds process-wide settings as public static fields: fixed OS and agent names, the log web
 * service URL, and mutable values such as the new-session timer, the Wi-Fi proxy address and port,
 * the error log length cap and the policy and tracking flags.
 */
package cmcc.ueprob.agent;

public class PublicResource {
    public final static String os_name = "Android";
    public final static String agent_name = "UEProbAgent";

    /* not modified by user */
    public static String webservice_log_api = "http://203.0.113.10:8080/TRACEProbeService/accept";

    /* variable modified by user */
    public static long new_session_timer = 3000;

    public static String wifi_proxy_addr = null;
    public static int wifi_proxy_port = 0;

    public static int max_error_log_length = 10240;

    /* flag */
    public static int flag_batch_policy = 11;
    public static int flag_upload_policy = 22;
    public static boolean flag_activity_duration_track = true;
    public static boolean flag_imei_md5 = false;
    public static boolean flag_imsi_md5 = false;
    public static boolean flag_user_location_open = false;
}
