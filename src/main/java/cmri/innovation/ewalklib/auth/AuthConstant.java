/*
 * Integer result and error codes for the Wi-Fi portal authentication steps. Values are reused
 * across groups; for example, -1 stands for err_no_pkg_info, err_html_is_null and
 * err_parse_ac_redirect_page alike, so a code is only meaningful alongside the step that produced
 * it.
 */
package cmri.innovation.ewalklib.auth;

public class AuthConstant {
	public static final int err_connect_ac = 0;
	public static final int err_connect_portal = 1;
	public static final int err_ac_too_many_redirects = 2;
	public static final int err_lack_login_form = -5;
	public static final int err_lack_cmcccs = -2;
	public static final int err_cmcccs_error = -3;
	public static final int err_cmcccs_return_is_not_number = -4;

	public static final int err_lack_login_url = -6;
	public static final int err_lack_login_params = -7;
	public static final int err_no_pkg_info = -1;
	
	public static final int err_html_is_null = -1;
	public static final int err_pkg_info_is_null=-2;
	public static final int err_parse_pkg_info=-3;
	public static final int err_parse_ac_redirect_page=-1;
	
	public static final int err_wifi = 0;
	public static final int err_ip_changed = 1;
	public static final int err_login = 2;
	public static final int err_lack_logout_param = 3;
	public static final int err_network = 4;
	public static final int err_response_data = 5;
	public static final int err_pkg_info = 6;
	public static final int err_portal_errorcode = 7;
	public static final int err_http = 8;
	/**
	 * err_logout sits at 100, apart from the run of 0 to 8 above it.
	 */
	public static final int err_logout = 100;
	
    // connect server error code
    public static final int err_network_timeout       = -1001;
    // 重定向次数太多
    public static final int err_to_many_302_redirects = -1007;
}
