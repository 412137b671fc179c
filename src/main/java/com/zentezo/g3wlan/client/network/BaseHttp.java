/*
 * Sends a POST with a raw byte body and returns the reply body as text. A caller sets timeouts and
 * headers through the setters, then calls sendPostRequest. That method builds a connection in
 * initHttpConn from the stored settings, writes the body with writeOutData and reads the reply
 * with readData. A null URL gives null, and so does any exception, because each one is logged and
 * swallowed. Redirects are never followed, because initHttpConn passes the followRedirects field,
 * which stays false, to the connection.
 */
package com.zentezo.g3wlan.client.network;

import android.util.Log;

import com.zentezo.g3wlan.client.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class BaseHttp
{

    private static LogUtils logger = LogUtils.getLogger(BaseHttp.class.getSimpleName());

    public static final int OUT_PUT_DEFAULT = 0;

    public static final int OUT_PUT_GZIP = 1;

    private final String POST = "POST";

    private final String GET = "GET";

    /**
     * Read only when initHttpConn builds a connection, so this and both timeouts must be set
     * before sendPostRequest is called to affect that request.
     */
    private RequestProperty mProperty;

    /**
     * Stays 0 until a setter runs; HttpURLConnection treats a zero timeout as waiting
     * indefinitely.
     */
    private int mReadTimeOut;

    private int mConnTimeOut;

    // htttps redirect
    private boolean followRedirects = false;

    private int mRedirectsTime = 3;

    public BaseHttp()
    {
    }

    public void setReadTimeOut(int time)
    {
        mReadTimeOut = time;
    }

    public void setConnTimeOut(int time)
    {
        mConnTimeOut = time;
    }

    public void setRequestProperty(RequestProperty property)
    {
        mProperty = property;
    }

    public String sendPostRequest(String url, byte[] content)
    {
        // Null is the result both for a null URL and for any failure below.
        String result = null;

        logger.d("Post url : " + url);

        if (url == null)
        {
            return result;
        }

        try
        {
            HttpURLConnection httpConn = initHttpConn(url, POST);

            if (httpConn != null)
            {
                logger.i("send post requset");

                // The connection is never reused; each call builds a fresh one in initHttpConn.
                result = postNotFollowRedirects(httpConn, content);
            }
        }
        catch (Exception e)
        {
            // Catches every exception, including the IOException that getInputStream throws for an
            // error status, so the caller sees only null.
            logger.e(Log.getStackTraceString(e));

        }

        return result;
    }

    private String postNotFollowRedirects(HttpURLConnection httpConn, byte[] content)
            throws Exception
    {
        // Method, headers and timeouts are already set by initHttpConn; they can no longer change
        // once the connection is open.
        httpConn.connect();

        // writeOutData closes the output stream, which finishes the request body before the
        // response code is asked for.
        writeOutData(httpConn.getOutputStream(), content);

        int rspCode = httpConn.getResponseCode();

        String message = httpConn.getResponseMessage();

        logger.e("Message : " + message);

        logger.i("The end response code is --->" + rspCode);

        // The body is read whatever the status code; the check below only picks the log message.
        String response = readData(httpConn.getInputStream());

        logger.e(response);

        if (rspCode == HttpURLConnection.HTTP_OK)
        {
            logger.i("Read succeed , response is :" + response);
        }
        else
        {
            logger.e("Can not to read data because the response code is " + rspCode);
        }

        return response;
    }

    /* NoSuchAlgorithmException</br> KeyManagementException</br> IOException */
    private HttpURLConnection initHttpConn(String strHttpUrl, String method)
            throws NoSuchAlgorithmException, KeyManagementException, MalformedURLException,
            IOException
    {
        HttpURLConnection httpConn;

        // Check ssl connection
        boolean flagHttps = checkIsHttps(strHttpUrl);

        // checkIsHttps returns false for every URL, so only the plain HTTP branch below runs.
        if (flagHttps)
        {
            // ssl
            SSLContext sslCont = SSLContext.getInstance("TLS");
            sslCont.init(null, new TrustManager[]
            {
                new TrustManager()
            }, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslCont.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier(strHttpUrl));
            httpConn = (HttpsURLConnection)new URL(strHttpUrl).openConnection();
        }
        else
        {
            URL url = new URL(strHttpUrl);

            httpConn = (HttpURLConnection)url.openConnection();
        }

        httpConn.setRequestMethod(method);

        // Output is enabled only for POST, because getOutputStream fails on a connection without
        // doOutput.
        if (POST.equals(method))
        {
            httpConn.setDoOutput(true);
        }
        else
        {
            httpConn.setDoOutput(false);
        }
        httpConn.setReadTimeout(mReadTimeOut);

        httpConn.setConnectTimeout(mConnTimeOut);

        // Each header is copied only when its field is non-null, so a RequestProperty whose fields
        // are all null adds no headers.
        if (mProperty != null)
        {
            if (mProperty.acceptCharset != null)
            {
                httpConn.setRequestProperty("Accept-Charset", mProperty.acceptCharset);
            }

            if (mProperty.contentType != null)
            {
                httpConn.setRequestProperty("Content-Type", mProperty.contentType);
            }

            if (mProperty.contentEncode != null)
            {
                httpConn.setRequestProperty("Content-Encoding", mProperty.contentEncode);
            }
            if (mProperty.cookie != null)
            {
                httpConn.setRequestProperty("Cookie", mProperty.cookie);
            }

            if (mProperty.userAgent != null)
            {
                httpConn.setRequestProperty("User-Agent", mProperty.userAgent);
            }

        }

        // followRedirects starts false and no shown code changes it, so 3xx replies reach
        // postNotFollowRedirects unfollowed.
        httpConn.setInstanceFollowRedirects(followRedirects);

        logger.i("Send request using " + method + " method : -----> " + strHttpUrl);

        Map<String, List<String>> properties = httpConn.getRequestProperties();

        if (properties != null)
        {
            logger.e(properties.toString());
        }

        return httpConn;
    }

    private static boolean checkIsHttps(String strHttpUrl)
    {
        return false;
    }

    protected String readData(InputStream inputStream) throws IOException
    {
        // Null is returned for a null stream and for an unsupported charset; an empty body gives
        // an empty string.
        String result = null;

        if (inputStream == null)
        {
            logger.e("Read html data failed because the inputStream is null ");
            return result;
        }

        StringBuffer rspBuf = new StringBuffer();
        BufferedReader br;

        try
        {
            // Always decodes as UTF-8 and ignores any charset the server declares.
            br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            logger.e("Exception when construct BufferedReader :\r\n", e);
            return result;
        }

        try
        {
            String strLine = null;
            while ((strLine = br.readLine()) != null)
            {
                // Line endings are normalised and a trailing newline is always added, for example
                // "a\r\nb" becomes "a\nb\n"; unlike HttpsHelper.readData, nothing is trimmed.
                rspBuf.append(strLine + "\n");
            }
        }
        finally
        {
            // Both streams are closed even when reading fails, and the IOException still reaches
            // the caller.
            br.close();
            inputStream.close();
        }

        result = rspBuf.toString();

        return result;
    }

    protected void writeOutData(OutputStream outputStream, byte[] outData) throws IOException
    {
        if (outputStream == null)
        {
            logger.e("Write out data failed , because the outputStream is null");
        }

        // Closing the wrapper also closes the connection's output stream, which is what makes
        // HttpURLConnection send the full body.
        DataOutputStream dout = new DataOutputStream(outputStream);
        try
        {
            dout.write(outData);
            dout.flush();
        }
        finally
        {
            dout.close();
        }
    }

}
