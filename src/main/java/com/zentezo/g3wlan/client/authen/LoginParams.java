package com.zentezo.g3wlan.client.authen;

/**
 * The arguments of one portal login (AuthenPortal.login), kept so the online protection can log in
 * again with them.
 */
public class LoginParams {
	public String userName;
	public String password;
	/** the net type logged in to, "CMCC-WEB" or "CMCC-EDU" */
	public String loginSsid;
	public boolean forceFlag;
}
