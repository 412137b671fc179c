/*
 * Checks a remote server for a newer build of the app, downloads the APK to external storage with
 * resume support, and reports each outcome to an UpdateWorker callback. checkUpdate and
 * downloadApk each start a new thread. The check first POSTs device details to a main URL; when
 * the reply's action-type header is "true" it switches to GET requests against a second URL, whose
 * XML reply is parsed. The fields version, updateUrl, fileName and updateInfo are shared by the
 * check, the XML parser and the download, so downloadApk depends on updateUrl having been set
 * earlier by a check or by the adapter constructor. A successful download is recorded in
 * preferences, so a later check can hand back the file already on disk.
 */
package com.zentezo.g3wlan.client.update;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import cmri.innovation.ewalklib.util.AuthPreferences;

import com.zentezo.g3wlan.client.location.LocationInfo;
import com.zentezo.g3wlan.client.location.LocationManager;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 方案：先向主平台请求；若返回的 action-type 为 true，则改向广东平台请求。
 */
@SuppressWarnings("deprecation")
class UpdateHelper {

    private final LogUtils logger = LogUtils.getLogger(UpdateHelper.class.getSimpleName());

    /**
     * Ten seconds in milliseconds. Every request uses it as the connect timeout, and downloadFile
     * also uses it as the socket timeout. sendHttpPost uses a 5000 ms socket timeout instead.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    private static final String PREFERENCE_UPDATE = "g3wlan_update";

    /**
     * The REQ_ constants down to REQ_SSID are form field names in the POST body. REQ_PLATFORM,
     * REQ_SCOPE and REQ_VERSION are POST header names.
     */
    private static final String REQ_CLIENT_ID = "clientid";

    private static final String REQ_CLIENT_VERSION = "clientversion";

    private static final String REQ_DEVICE = "device";

    private static final String REQ_IMEI = "imei";

    private static final String REQ_LATITUDE = "lat";

    private static final String REQ_LONGITUDE = "lng";

    private static final String REQ_OS = "os";

    private static final String REQ_OS_VERSION = "osversion";

    private static final String REQ_PLATFORM = "Platform";

    private static final String REQ_SCOPE = "Scope";

    private static final String REQ_SCREEN_H = "height";

    private static final String REQ_SCREEN_W = "width";

    private static final String REQ_SSID = "ssid";

    private static final String REQ_VERSION = "Version";

    /**
     * The RES_ constants are response header names that sendHttpPost matches without regard to
     * case.
     */
    private static final String RES_ACTION_TYPE = "action-type";

    private static final String RES_LINK = "update-link";

    private static final String RES_VERSION = "version";

    /**
     * Computed once, when the class loads, from the external storage path. doDownloadApk saves
     * each APK here under the last path segment of its URL.
     */
    private static final String UPDATE_DIR = Environment.getExternalStorageDirectory().getPath() + "/.g3wlan/update";

    private Context mContext;

    private UpdateWorker mUpdateWorker;

    /**
     * Set by the adapter constructor, by doCheckUpdate from the chosen reply and by
     * parseUpdateResponse. After a successful download it is saved as the "update_version"
     * preference.
     */
    private String version;

    /**
     * Source URL for doDownloadApk. It is set by the adapter constructor, by parseUpdateResponse,
     * and by doCheckUpdate just before it prompts the user.
     */
    private String updateUrl;

    private String fileName;

    /**
     * Filled only by parseUpdateResponse, from the version_info element. It stays null until an
     * XML reply with that element has been parsed.
     */
    private String updateInfo;

    /**
     * Both update URLs are read from config under the keys "bj" and "gd" on the first check, then
     * cached for the life of this helper.
     */
    private String mUpdateAPI;

    private String mUpdateGDAPI;

    /**
     * Size of each read chunk in downloadFile. It is also the unit used to work out how often
     * progress is reported.
     */
    private final int BUFFER_SIZE = 1024;// 缓冲区大小

    /**
     * Query parameter names and fixed values that sendHttpGet appends to the second platform's
     * URL.
     */
    private final String APP_NAME = "app_name";

    private final String PLATFORM = "platform";

    private final String PROVINCE = "province";

    private final String VERSION = "version";

    private final String HISTORY_FLAG = "history_flag";

    private final String VALUE_APP_NAME = "g3wlan";

    private final String VALUE_HISTORY_FLAG = "0";

    /**
     * Element names parseUpdateResponse expects: a g3quay root whose first row child holds one
     * element per field.
     */
    private final String ELEMENT_ROOT = "g3quay";

    private final String ELEMENT_ROW = "row";

    private final String ELEMENT_VERSION_ID = "version_id";

    private final String ELEMENT_VERSION = "version";

    private final String ELEMENT_VERSION_INFO = "version_info";

    private final String ELEMENT_VERSION_URL = "download_url";

    private final String ELEMENT_MAX_ID = "max_id";

    private final String ELEMENT_FILE_NAME = "file_name";

    private final String VALUE_PLATFORM = "android";

    /**
     * versionId and maxId are only checked for presence when parseUpdateResponse decides whether
     * the reply counts as a new version.
     */
    private String versionId;

    private String maxId;

    /**
     * Reply from the XML platform. isNew ignores the version code and returns the flag set by
     * parseUpdateResponse, so the reply counts as new exactly when the parser saw all of its
     * required fields.
     */
    static class GDApkInfo extends ApkInfo {

        public boolean isNew = false;

        @Override
        public boolean isNew(Context context) {
            return isNew;
        }
    }

    /**
     * One reply from an update server. Its strings start empty rather than null, so the
     * comparisons and the action_type check in doCheckUpdate never meet a null.
     */
    static class ApkInfo {

        String version = "";

        String desc = "";

        String url = "";

        String action_type = "";

        /**
         * Parses version as an int and compares it with the installed version code. For example,
         * local 41 and server "42" gives true, while "42" against local 42 gives false. An empty
         * or non-numeric version makes the parse throw, which is logged and yields false.
         */
        boolean isNew(Context context) {

            boolean ret = false;
            try {
                int localVerCode = CommonUtils.getVersionCode(context);

                int newVerCode = Integer.parseInt(version);
                if (newVerCode > localVerCode) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }
    }

    /**
     * Gets the LocationManager singleton up front. getLocation later uses the same instance.
     */
    UpdateHelper(Context context, UpdateWorker updateWorker) {
        mUpdateWorker = updateWorker;
        mContext = context;
        LocationManager.getInstance();
    }

    /**
     * Presets version, file name and URL from the adapter so that downloadApk can run without a
     * prior checkUpdate.
     */
    UpdateHelper(Context context, UpdateWorker updateWorker, UpdateWorker.IUpdateInfoAdapter adapter) {
        this(context, updateWorker);
        version = adapter.getVerCode();
        fileName = adapter.getFileName();
        updateUrl = adapter.getUrl();
    }

    /**
     * Cleared only by checkUpdate. cancel sets it, and so does downloadFile on a 403 reply or on a
     * failure before the body is read. Once set it stays true until the next checkUpdate.
     */
    private boolean isCancelled = false;

    /**
     * Clears the cancel flag, then runs the check on a fresh thread. Every UpdateWorker callback
     * from the check fires on that background thread, not the caller's.
     */
    void checkUpdate() {
        isCancelled = false;
        Thread checkThread = new Thread() {
            public void run() {
                doCheckUpdate();
            }
        };
        checkThread.start();
    }

    /**
     * Unlike checkUpdate, this does not clear isCancelled, so a cancel flag left from earlier
     * still suppresses failure callbacks and stops the read loop.
     */
    void downloadApk() {
        Thread downloadThread = new Thread() {
            public void run() {
                doDownloadApk();
            }
        };
        downloadThread.start();
    }

    /**
     * Only raises the flag. A request already in flight is not aborted; the retry loop, the
     * download loop and the callback branches check the flag later.
     */
    void cancel() {
        isCancelled = true;
    }

    private void doCheckUpdate() {
        if (mUpdateAPI == null) {
            mUpdateAPI = CommonUtils.getConfigURL(mContext, "bj");
        }

        if (mUpdateGDAPI == null) {
            mUpdateGDAPI = CommonUtils.getConfigURL(mContext, "gd");
        }

        ApkInfo info = null;
        int times = 2;
        boolean isGdRequest = false;
        // Trace: the POST to the main URL runs first. A null reply sleeps 200 ms and retries once,
        // so at most two POSTs are made. A non-null reply whose action_type is "true" switches to
        // GET and resets times to 2, giving up to two GETs against the second URL.
        while (times-- > 0) {

            if (isGdRequest) {
                info = sendHttpGet(mUpdateGDAPI);
            } else {
                info = sendHttpPost(mUpdateAPI);
            }

            // The switch can happen only once because isGdRequest never goes back to false. The
            // redirect does not use up a retry, since the counter is reset.
            if (isGdRequest == false && info != null && "true".equals(info.action_type)) {
                isGdRequest = true;
                times = 2;
                continue;
            }

            // Any non-null reply ends the loop. A GET that returned 200 always yields a non-null
            // GDApkInfo, even when its XML could not be read.
            if (info != null) {
                break;
            } else if (isCancelled) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (info != null) {
            try {
                if (info.isNew(mContext)) {
                    logger.i("New version is available: " + info.version);

                    logger.i("New version description: " + info.desc);

                    version = info.version;
                    if (isCancelled) {
                        logger.i("doCheckUpdate is cancelled.");
                    } else {
                        // Reuses an earlier download only when four things hold: a stored
                        // apk_path, that path is an existing file, the success flag is true, and
                        // the stored "update_version" (default "1") equals the new version. In
                        // that case the worker gets the path and no prompt is shown.
                        String apkPath = PreferencesUtils.getStringPreference(mContext, "apk_path", "");
                        if (apkPath.length() > 0) {
                            File apkFile = new File(apkPath);
                            if (apkFile.exists()
                                    && apkFile.isFile()
                                    && PreferencesUtils.getPreferenceBoolean(mContext,
                                            "update_apk_download_successed", false)) {
                                // 判断版本号是否相同
                                if (PreferencesUtils.getStringPreference(mContext,
                                        "update_version", "1").equals(version)) {
                                    mUpdateWorker.handleApkAvailable(apkPath);
                                    return;
                                }

                            }

                        }

                        // 有新版本弹框提示用户
                        updateUrl = info.url;
                        // Stores the reply URL before prompting, so a later downloadApk call
                        // fetches this version.
                        mUpdateWorker.handleUpdate(info.desc);
                    }

                } else {
                    logger.i("No update.");
                    if (isCancelled) {
                        logger.i("but is cancelled.");
                    } else {
                        mUpdateWorker.handleNoUpdate();
                    }
                }

            } catch (Exception e) {
                // Any exception in this decision, including one thrown by a worker callback, is
                // reported as network unavailable.
                e.printStackTrace();
                mUpdateWorker.handleNetworkUnavailable();
            }
        } else {
            logger.i("Network unavailable.");
            if (isCancelled) {
                logger.i("but is cancelled.");
            } else {
                mUpdateWorker.handleNetworkUnavailable();
            }
        }
    }

    /**
     * Builds the query in a fixed order with an empty province and the version name (not the
     * code). For example:
     * url?app_name=g3wlan&platform=android&version=<name>&province=&history_flag=0. A 200 reply's
     * body lines are joined with "\n" and parsed as XML. Any other status, or any exception,
     * returns null.
     */
    private ApkInfo sendHttpGet(String url) {

        StringBuffer strBuffer = new StringBuffer(url);
        strBuffer.append("?").append(APP_NAME).append("=").append(VALUE_APP_NAME);
        strBuffer.append("&").append(PLATFORM).append("=").append(VALUE_PLATFORM);
        strBuffer.append("&").append(VERSION).append("=").append(CommonUtils.getVersionName(mContext));
        strBuffer.append("&").append(PROVINCE).append("=");
        strBuffer.append("&").append(HISTORY_FLAG).append("=").append(VALUE_HISTORY_FLAG);

        DefaultHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        CommonUtils.setHttpProxy(httpClient, mContext);

        String requestUrl = strBuffer.toString();
        logger.d("send request url : " + requestUrl);

        HttpGet httpGet = new HttpGet(requestUrl);

        ApkInfo info = null;

        BufferedReader reader = null;

        try {

            HttpResponse response = httpClient.execute(httpGet);

            int statusCode = response.getStatusLine().getStatusCode();

            logger.i("statusCode: " + statusCode);

            if (200 == statusCode) {

                info = new ApkInfo();

                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));

                String line;

                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                String content = sb.toString();

                // parseUpdateResponse returns an object whenever it does not throw. A 200 reply
                // with unreadable XML therefore still ends the retry loop, with an empty
                // action_type and isNew false.
                info = parseUpdateResponse(content);

                logger.d("content : " + content);

            }

        } catch (Exception e) {
            info = null;
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return info;
    }

    /**
     * Sends a URL-form-style body of key=value pairs joined by "&", encoded as UTF-8, plus
     * Version, Platform and Scope headers. Before sending it calls getLocation, which can block
     * the check thread for about 32 seconds.
     */
    private ApkInfo sendHttpPost(String url) {

        StringBuffer strBuffer = new StringBuffer();

        strBuffer.append(REQ_OS).append("=").append("android");
        strBuffer.append("&").append(REQ_OS_VERSION).append("=")
                .append(PhoneStateUtils.getOsVersion());
        strBuffer.append("&").append(REQ_CLIENT_VERSION).append("=")
                .append(CommonUtils.getVersionCode(mContext));
        strBuffer.append("&").append(REQ_DEVICE).append("=").append(Build.MODEL);
        strBuffer.append("&").append(REQ_CLIENT_ID).append("=")
                .append(CommonUtils.getClientId(mContext));
        strBuffer.append("&").append(REQ_IMEI).append("=").append(PhoneStateUtils.getImei(mContext));
        // Index 0 is sent as the width and index 1 as the height.
        int[] resolution = PhoneStateUtils.getResolution(mContext);
        strBuffer.append("&").append(REQ_SCREEN_W).append("=").append(resolution[0]);
        strBuffer.append("&").append(REQ_SCREEN_H).append("=").append(resolution[1]);
        // The SSID comes from the auth library's selected network type, falling back to the
        // "wlantype" preference when that is empty.
        String ssid = AuthPreferences.getStringPreference(mContext,
                "ewalk.prefer_key_login_selected_netType");
        if (TextUtils.isEmpty(ssid)) {
            ssid = PreferencesUtils.getStringPreference(mContext, "wlantype");
        }
        strBuffer.append("&").append(REQ_SSID).append("=").append(ssid);

        LocationInfo location = getLocation();
        logger.d("XXXXXXX location:" + location);
        // Latitude and longitude are sent only when getLocation produced a fix before its timeout.
        if (location != null) {
            strBuffer.append("&").append(REQ_LATITUDE).append("=").append(location.latitude);
            strBuffer.append("&").append(REQ_LONGITUDE).append("=").append(location.longitude);
        }

        String bodyStr = strBuffer.toString();

        logger.d("send request url : " + url);
        logger.d("send request body : " + bodyStr);

        ApkInfo info = null;

        DefaultHttpClient httpClient = new DefaultHttpClient();

        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);

        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
        CommonUtils.setHttpProxy(httpClient, mContext);

        HttpPost httpPost = new HttpPost(url);

        httpPost.setHeader(REQ_VERSION, String.valueOf(CommonUtils.getVersionCode(mContext)));
        httpPost.setHeader(REQ_PLATFORM, "android");
        httpPost.setHeader(REQ_SCOPE, "");

        BufferedReader reader = null;

        try {

            StringEntity content = new StringEntity(bodyStr, HTTP.UTF_8);

            httpPost.setEntity(content);

            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();

            logger.i("statusCode: " + statusCode);

            // On 200, the version, link and action type come from response headers and the whole
            // body becomes the description. Any other status leaves info null.
            if (200 == statusCode) {

                info = new ApkInfo();

                Header[] headers = response.getAllHeaders();

                for (int i = 0; i < headers.length; i++) {

                    String name = headers[i].getName();
                    String value = headers[i].getValue();

                    if (RES_VERSION.equalsIgnoreCase(name)) {
                        info.version = value;
                    } else if (RES_LINK.equalsIgnoreCase(name)) {
                        info.url = value;
                    } else if (RES_ACTION_TYPE.equalsIgnoreCase(name)) {
                        info.action_type = value;
                    }

                    logger.d(name + "=== " + value);
                }

                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), HTTP.UTF_8));

                String line;

                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                info.desc = sb.toString();

                logger.d("content : " + info.desc);

                // A reply without a version header counts as failed, so doCheckUpdate retries or
                // reports network unavailable.
                if (TextUtils.isEmpty(info.version)) {
                    info = null;
                }

            }

        } catch (IOException e) {
            info = null;
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return info;
    }

    /**
     * Polls the location singleton once a second for up to 32 seconds of elapsed realtime,
     * starting a request whenever none is running. It returns the cached fix, or null on timeout
     * or interruption. Elapsed realtime keeps the deadline unaffected by wall-clock changes.
     */
    public LocationInfo getLocation() {
        LocationInfo locationInfo = null;
        try {
            LocationManager manager = LocationManager.getInstance();
            long END_TIME = SystemClock.elapsedRealtime() + 32000L;
            while (manager.getLocationInfo() == null && SystemClock.elapsedRealtime() < END_TIME) {
                if (!manager.isLocating())
                    manager.requestLocation();
                Thread.sleep(1000L);
            }

            locationInfo = manager.getLocationInfo();
            if (locationInfo == null)
                logger.d("request location timeout!");

        } catch (Exception e) {
            locationInfo = null;
            e.printStackTrace();
        }
        return locationInfo;
    }

    /**
     * Returns true only when external storage is mounted and UPDATE_DIR exists or could be
     * created. An exception reports code 2 and returns false, so doDownloadApk then also calls
     * handleSDCardUnavailable.
     */
    private boolean checkSdCard() {
        boolean isAvaiable = false;
        try {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(UPDATE_DIR);
                if (!dir.exists() && !dir.mkdirs()) {
                    logger.i("sdcard unavaiable.");
                } else {
                    isAvaiable = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            mUpdateWorker.handleApkUnavailable(2);
        }

        return isAvaiable;
    }

    private void doDownloadApk() {

        logger.d("Ready to download new APK from " + updateUrl);
        if (!checkSdCard()) {
            mUpdateWorker.handleSDCardUnavailable();
        } else {
            try {
                // Takes the part after the last "/" as the file name. For example,
                // ".../apk/app-42.apk" is saved as UPDATE_DIR + "/app-42.apk". A URL with no
                // slash, or one ending in a slash, gives code 1. A null updateUrl throws and is
                // reported as code 2.
                int index = updateUrl.lastIndexOf("/");// finds parent direcotry
                                                        // of the file
                if (index == -1 || index == updateUrl.length() - 1) {
                    mUpdateWorker.handleApkUnavailable(1);
                } else {
                    String newFilePath = UPDATE_DIR + "/" + updateUrl.substring(index + 1);
                    if (downloadFile(updateUrl, newFilePath)) {
                        logger.i("download completed.");
                        // Records version, path and success so doCheckUpdate can reuse this file,
                        // and resets the "gexin_update_cancle_tag" preference to 0 before handing
                        // the path to the worker.
                        PreferencesUtils.setPreference(mContext, "update_version", version);
                        PreferencesUtils.setPreference(mContext, "apk_path", newFilePath);
                        PreferencesUtils.setPreference(mContext,
                                "update_apk_download_successed", true);

                        PreferencesUtils.setPreference(mContext,
                                "gexin_update_cancle_tag",
                                0);
                        mUpdateWorker.handleApkAvailable(newFilePath);
                    } else {
                        logger.i("download file failed.");
                        // Clearing the flag stops doCheckUpdate from offering a partial file. The
                        // partial file stays on disk, except after a cancel during the read, so
                        // the next attempt resumes from its length.
                        PreferencesUtils.setPreference(mContext,
                                "update_apk_download_successed", false);
                        if (isCancelled) {
                            logger.i("but is cancelled.");
                        } else {
                            // Code 3 means the transfer itself failed. When downloadFile has
                            // already raised the cancel flag (403 or early failure), it has
                            // reported code 2 instead.
                            mUpdateWorker.handleApkUnavailable(3);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mUpdateWorker.handleApkUnavailable(2);
            }
        }
    }

    private void deleteFile(String path) {
        File file = new File(path);
        deleteFile(file);
    }

    /**
     * Deletes a plain file, or a directory whose listing is null. For a directory that can be
     * listed it deletes the contents recursively but leaves the directory itself.
     */
    private void deleteFile(File file) {

        File[] files = null;

        if (file.isFile()) {
            file.delete();
        } else if ((files = file.listFiles()) == null) {
            file.delete();
        } else {
            int count = files.length;
            for (int i = 0; i < count; i++) {
                deleteFile(files[i]);
            }
        }
    }

    /**
     * Resumes into the existing file. The local length becomes the Range start, and "rwd" mode
     * writes each chunk's content through to storage. Outcomes: 403 raises the cancel flag and
     * reports code 2. 416 counts as complete only if local bytes exist. Other non-2xx statuses, or
     * a length that is not positive (for example an unknown length of -1), fail. A 200 reply
     * truncates and rewrites from zero. A 206 reply appends at start.
     */
    private boolean downloadFile(String fileUrl, String fileName) {

        boolean result = false;
        int start = 0;
        int currLength = 0;
        float totalLength = 0;
        RandomAccessFile oSavedFile = null;
        BufferedInputStream bis = null;
        try {
            oSavedFile = new RandomAccessFile(fileName, "rwd");
            start = (int) oSavedFile.length();
            URI mURI = new URI(fileUrl);
            DefaultHttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);
            CommonUtils.setHttpProxy(client, mContext);
            HttpGet get = new HttpGet(mURI);
            get.addHeader("Range", "bytes=" + start + "-");
            HttpResponse response = client.execute(get);

            int statusCode = response.getStatusLine().getStatusCode();

            logger.i("statusCode: " + statusCode);

            // 获取远程服务器上的文件
            // 建议对文件总长度进行判断，防止非常大的文件对移动设备的影响
            if (403 == statusCode) {
                isCancelled = true;
                mUpdateWorker.handleApkUnavailable(2);

            } else if (416 == statusCode) {
                // 本地文件已下载完整
                result = start > 0;
            } else if (206 != statusCode && 200 != statusCode) {
                result = false;
            } else if ((totalLength = response.getEntity().getContentLength()) > 0.0f) {
                if (200 == statusCode) {
                    // 服务器返回完整文件，从头写入
                    start = 0;
                    oSavedFile.setLength(0);
                }
                currLength = start;
                InputStream is = response.getEntity().getContent();
                bis = new BufferedInputStream(is);
                byte[] data = new byte[BUFFER_SIZE];
                int size;
                int count = 0;
                // 断点续传
                oSavedFile.seek(start);
                // Progress is reported every split chunks, about 200 times per file. Example:
                // 2,048,000 bytes / 1024 / 200 = 10, so every tenth chunk. For files under about
                // 400 KB split is at most 1, so every chunk is reported.
                int split = (int) totalLength / BUFFER_SIZE / 200;
                while ((size = bis.read(data, 0, BUFFER_SIZE)) >= 0) {

                    // A cancel during the read deletes the partial file, so the next download
                    // starts from zero rather than resuming.
                    if (isCancelled) {
                        logger.i("downloadFile is cancelled.");
                        deleteFile(fileName);
                        return false;
                    }

                    oSavedFile.write(data, 0, size);
                    currLength += size;// 累加已下载部分的大小

                    count++;
                    if (split > 1 && count % split != 0)
                        continue;

                    float currLength_a = (float) currLength;
                    // 计算下载百分比并通知下载进度
                    float percentage = ((currLength_a) / (start + totalLength)) * 100;
                    if (percentage <= 100)
                        mUpdateWorker.handleUpadteDownloadProgress(Math.round(percentage));
                }
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();

            // bis is null when the failure came before the body stream opened (file open, URI or
            // connect). That case raises the cancel flag and reports code 2. A failure during the
            // read only returns false, keeping the partial file for a resume.
            if (bis == null) {
                isCancelled = true;
                mUpdateWorker.handleApkUnavailable(2);
            }

        } finally {

            if (oSavedFile != null)
                try {
                    oSavedFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

        }

        return result;
    }

    /**
     * Returns the version_info text from the last parsed XML reply, or null if no reply has
     * carried that element.
     */
    String getUpdateInfo() {
        return updateInfo;
    }

    /**
     * 解析返回的内容信息
     */
    private ApkInfo parseUpdateResponse(String content) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setIgnoringElementContentWhitespace(true);
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时继续解析
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        try {
            Document dt = db.parse(new ByteArrayInputStream(content.getBytes("UTF-8")));
            Element element = dt.getDocumentElement();
            String root = element.getNodeName();
            // Any other root element leaves every field as it was; the result then depends only on
            // values already held.
            if (ELEMENT_ROOT.equals(root)) {
                NodeList nodeList = element.getElementsByTagName(ELEMENT_ROW);
                if (nodeList != null && nodeList.getLength() > 0) {
                    Node firstNode = nodeList.item(0);
                    NodeList rootNodes = firstNode.getChildNodes();
                    for (int j = 0; j < rootNodes.getLength(); j++) {
                        Node node = rootNodes.item(j);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            String name = node.getNodeName();
                            // Only the first child node is used, so <version>42</version> yields
                            // "42". An element with no child, or with an empty first value, is
                            // skipped.
                            Node textNode = node.getFirstChild();
                            if (textNode != null) {
                                String value = textNode.getNodeValue();
                                if (value != null && value.length() > 0) {
                                    if (ELEMENT_VERSION.equals(name)) {
                                        version = value;
                                    } else if (ELEMENT_VERSION_ID.equals(name)) {
                                        versionId = value;
                                    } else if (ELEMENT_VERSION_INFO.equals(name)) {
                                        updateInfo = value;
                                    } else if (ELEMENT_VERSION_URL.equals(name)) {
                                        updateUrl = value;
                                    } else if (ELEMENT_MAX_ID.equals(name)) {
                                        maxId = value;
                                    } else if (ELEMENT_FILE_NAME.equals(name)) {
                                        fileName = value;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        GDApkInfo apkInfo = new GDApkInfo();

        // isNew is set only when version, version_id, download_url and max_id are all known. desc
        // stays empty unless version_info was seen. Otherwise the caller gets a GDApkInfo whose
        // isNew is false, and doCheckUpdate reports no update.
        if (version != null && versionId != null && updateUrl != null && maxId != null) {
            apkInfo = new GDApkInfo();
            apkInfo.version = version;
            apkInfo.url = updateUrl;
            if (updateInfo != null)
                apkInfo.desc = updateInfo;
            apkInfo.isNew = true;
        }

        return apkInfo;
    }
}
