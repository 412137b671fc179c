/*
 * Carries the outcome of one HTTP request: the page text, cookie, host, current URL, HTTP status
 * code and a separate result code, plus cancellation and exception flags. Both numeric codes stay
 * -1 until set.
 */
package cmri.innovation.ewalklib.auth.pojo;

import java.net.URL;

public class ResponeInfos {
	private int resultCode = -1;

	// 下面的数据是GET PORTALURL得到的响应
    private boolean isException = false;
    private Exception exception;

    private boolean isCancelled = false;

    private String htmlStr;

    // 记住cookie
    private String cookie;

    // 目标主机/Host
    private String host = null;

    // GET URL返回码
    private int responseCode = -1;

    // 当前的URL
    private URL url = null;

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Also raises isException, and nothing in this class clears it, so hasException reports true
     * even after setException(null).
     */
    public void setException(Exception exception) {
        this.exception = exception;
        this.isException = true;
    }

    public boolean hasException() {
        return isException;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getHtmlStr() {
        return htmlStr;
    }

    public void setHtmlStr(String htmlStr) {
        this.htmlStr = htmlStr;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int code) {
        this.resultCode = code;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

}
