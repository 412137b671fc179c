/*
 * Collects user feedback and caught errors as JSON records and uploads them to a configured
 * feedback URL on background threads. doCatchErrorLog builds an error record and merges it into a
 * private file. doPostContent starts an upload thread that combines a fresh user record with both
 * saved files into one payload, posts it, and reports the outcome to the caller's Handler. After a
 * successful post both files are deleted and the NEED_REUPLOAD_ERRORLOG preference is cleared; an
 * unsent user record is written to the user file and that preference is set, which
 * doPostContentIfNeed later checks. The isStart and isCancelled flags are shared between the
 * calling thread and the upload thread.
 */
package com.zentezo.g3wlan.client.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cmri.innovation.ewalklib.auth.AuthenPortal;
import cmri.innovation.ewalklib.auth.pojo.ResponeInfos;

import com.zentezo.g3wlan.client.util.Base64;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PhoneStateUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * App反馈类
 */
public class FeedbackHelper {
	private static final LogUtils logger = LogUtils.getLogger(FeedbackHelper.class.getSimpleName());
	
	public static final int FEEDBACK_BEGIN = 1;//反馈开始发送标识
	/**
	 * Used as Message.what for each message the upload thread sends; the outcome itself travels in
	 * arg1 as FEEDBACK_POST_OK or FEEDBACK_POST_ERROR.
	 */
	public static final int FEEDBACK_BUILD_END = 2;//反馈信息构建完成
	public static final int FEEDBACK_POST_OK = 3;//反馈信息发送成功
	public static final int FEEDBACK_POST_ERROR = 4;//反馈信息发送失败
	public static final int FEEDBACK_CONTENT_ERROR = 5;//反馈内容为空
	public static final int FEEDBACK_WEIBO = 6;//反馈信息同步到微博
	public static final int FEEDBACK_CANCEL = 7;//反馈取消
	
	public static final int MSG_SEND_WEIBO_SUCESS = 11;//反馈信息同步到微博成功
	public static final int MSG_SEND_WEIBO_FAIL = 12;//反馈信息同步到微博失败
	
	/**
	 * Key of the single top-level field whose array holds all records in the uploaded payload.
	 */
	private static final String APP_NAME = "ewalk";//App名字

	public static final String FEEDBACK_ERRORLOG_FILE_NAME = "feedback_errorlog.log";//存放异常日志的文件
	public static final String FEEDBACK_USER_FILE_NAME = "feedback_user.log";//存放用户第一次没有上传的内容的文件
	
	public static final byte TYPE_REUPLOAD_ERROR = 0x00;//重传
	/**
	 * Maximum number of records kept in either saved file; holdErrorLogSize drops the older ones.
	 */
	private static final int ERRORLOG_SIZE = 5;//异常日志保存的条数
	/**
	 * An upload counts as delivered only when the response is HTTP 200 and the trimmed body equals
	 * this text exactly.
	 */
	private static final String SERVER_RESPONSE_OK = "success";
	
	/**
	 * Guards against overlapping uploads: doPostContent starts a thread only while this is false,
	 * and the upload thread resets it on its offline, post and cancel paths.
	 */
	private boolean isStart = false;
	/**
	 * Set by cancel(); the upload thread checks it before posting and before notifying the
	 * Handler, and a run that sees it set sends no message.
	 */
	private boolean isCancelled = false;
	
	/**
	 * 反馈类型
	 *
	 */
	public static final int FEEDBACK_USER = 1;
    /**
     * Written as the string value of feedbackType in each record: 1 for a user's own text, 2 for a
     * captured error log.
     */
    public static final int FEEDBACK_ERRORLOG = 2;
    
	/**
	 * Number of post attempts; at 1 the retry loop makes exactly one post.
	 */
	private static final int REDIRECT_TIME = 1;	
	private Context fdbContext = null;
	private AuthenPortal mAuthenPortal;
	
	/**
	 * 构造函数
	 */
	public FeedbackHelper(Context context){
		fdbContext = context;
		mAuthenPortal = new AuthenPortal(context);
	}
	
	/**
	 * 发送反馈的字符串
	 */
	public void doPostContent(String str, Handler handler, boolean isUserFeedback){
		if(fdbContext == null) {
			logger.e("FeedbackHelper-----fdbContext is null");
		}
		else{
			// A call made while an upload is running is dropped silently, not queued.
			if(!isStart){
				isStart = true;
				UploadFeedbackThread uploadThread = new UploadFeedbackThread(fdbContext, handler, str , isUserFeedback);
				uploadThread.start();
			}
		}
	}
	/**
	 * 如果需要的话上传反馈信息
	 */
	public void doPostContentIfNeed(String str, Handler handler, boolean isUserFeedback){
		// The flag is set whenever a user record had to be kept for retry and cleared after a
		// successful upload, so this sends only while unsent feedback is pending.
		boolean isNeedUpload = PreferencesUtils.getPreferenceBoolean(fdbContext, "NEED_REUPLOAD_ERRORLOG",false);
		if(!isNeedUpload){
			logger.d("There is no need to upload!");
		}
		else{
			doPostContent(str, handler, isUserFeedback);
		}
	}
	
	
	/**
	 * 捕获异常信息
	 */
	public void doCatchErrorLog(String commonError, String strContent,
			String strLog) {
		if(fdbContext == null) {
			logger.e("FeedbackHelper-----fdbContext is null");
		}
		else{	
			// Building and saving run off the calling thread; the error record is only stored, and
			// it goes out with the next upload.
			catchErrorLogThread catchErrorThread = new catchErrorLogThread(fdbContext, strContent, strLog, commonError);
			catchErrorThread.start();
		}
	}
	/**
	 * Background task that turns one caught error into a FEEDBACK_ERRORLOG record and merges it
	 * into the error log file.
	 */
	class catchErrorLogThread extends Thread{

		Context mContext = null;
		
		String content ="";
		String errorLog ="";
		String commonError ="";
		public catchErrorLogThread(Context context, String str, String log, String commonError){
			this.mContext = context;
			this.content = str;
			this.errorLog = log;
			this.commonError = commonError;
		}
		@Override
		public void run(){
			super.run();
			logger.d("catchErrorLogThread catch log:" + errorLog);
			logger.d("catchErrorLogThread catch content:" + content);
			logger.d("catchErrorLogThread catch commonError:" + commonError);
			String strJsonObj = buildJsonContent(mContext, errorLog, content, commonError, FeedbackHelper.FEEDBACK_ERRORLOG);
			// buildJsonContent returns an empty string when a JSON put fails, in which case
			// nothing is saved.
			if(!strJsonObj.equals("")){
				save2File(mContext, strJsonObj, FEEDBACK_ERRORLOG_FILE_NAME);
			}
		}
	}
	/**
	 * Holds the Handler to notify and the feedback URL, which is read once at construction from
	 * the "feedback" config entry.
	 */
	class UploadFeedbackThread extends Thread{
		Context mContext = null;
		Handler mHandler = null;
		String contents = null;
		ResponeInfos responeInfos = null;
		String feedbackUrl = null;
		boolean isUserFeedback = false;
		public UploadFeedbackThread(Context context,Handler handler, String content, boolean isUserFeedback){
			logger.d("UploadFeedbackThread() ---- constract!");
			this.mContext = context;
			this.mHandler = handler;
			this.contents = content;	
			this.feedbackUrl = CommonUtils.getConfigURL(mContext, "feedback");
			this.isUserFeedback = isUserFeedback;
		}
		
		@Override
		public void run(){
			logger.d("UploadFeedbackThread----run()");	
			String fdbJson = "";
			if (isUserFeedback){// 如果是用户反馈,就创建fdbJson
				fdbJson = buildJsonContent(mContext, "", contents, "", FeedbackHelper.FEEDBACK_USER);//创建反馈JSON
			}
		
			String strErrorLogJsonArray = getJsonArrayFromFile(FEEDBACK_ERRORLOG_FILE_NAME ,mContext); // 异常日志输出到feedback_errorlog.log中的
			String strUserLogJsonArray = getJsonArrayFromFile(FEEDBACK_USER_FILE_NAME, mContext); //用户反馈输出到feedback_user.log中的
			
			String jsonContent = "";
			try{
				
		        // Order in the array is the fresh user record, then saved error records, then
		        // saved user records; a parse failure in any step leaves jsonContent empty, which
		        // is reported as FEEDBACK_POST_ERROR.
		        JSONArray finalJsonArray = new JSONArray();
		        if (isUserFeedback) {
			        if(!fdbJson.equals("") && fdbJson != null){    //如果fdbJson不等于空的话，说明是本次新录入的数据
			        	JSONObject jsonObjTemp = new JSONObject(fdbJson);
			        	finalJsonArray.put(jsonObjTemp);
			        }
		        }
		        if(!TextUtils.isEmpty(strErrorLogJsonArray)){
		        	JSONArray jsonArray = new JSONArray(strErrorLogJsonArray);
		        	for(int i =0; i<jsonArray.length(); i++){
		        		finalJsonArray.put(jsonArray.get(i));
		        	}
		        }
		        if(!TextUtils.isEmpty(strUserLogJsonArray)){
		        	JSONArray jsonArray = new JSONArray(strUserLogJsonArray);
		        	for(int i =0; i<jsonArray.length(); i++){
		        		finalJsonArray.put(jsonArray.get(i));
		        	}
		        }
		        
				// Resulting shape: {"ewalk":[{new record},{saved error},...]}.
				JSONObject jsonObjTemp = new JSONObject();
				jsonObjTemp.put(APP_NAME, finalJsonArray);
				jsonContent = jsonObjTemp.toString();
			}catch(Exception e){
				e.printStackTrace();
				logger.d("JsonContent build error");
			}
			logger.d("FeedbackHelper ----finalJson:" + jsonContent);
			LogUtils.writeLog("FeedbackHelper----buildJsonContent()----" + jsonContent);
			
			Message msg = new Message();
			msg.what = FEEDBACK_BUILD_END;		
			//如果反馈信息的内容为空
			if (jsonContent.equals("")){
				msg.arg1 = FEEDBACK_POST_ERROR;
				if(mHandler != null)
					mHandler.sendMessage(msg);
			} else {
				// Offline, the post is skipped: after a 1.5 s pause the user record is kept on
				// disk for retry and the Handler is told the send failed, unless the run was
				// cancelled meanwhile.
				if(!isHasNetWork()){
					try {
						Thread.sleep(1500);
						logger.d("UploadFeedbackThread--- There is no netWork!save to file!");
						if(isUserFeedback){
							// Only the new record is merged in; records already on disk stay
							// there, so nothing that went into this payload is lost.
							save2File(mContext, fdbJson, FEEDBACK_USER_FILE_NAME);
							PreferencesUtils.setPreference(mContext, "NEED_REUPLOAD_ERRORLOG",true);
						}
						if(isCancelled){
							isStart = false;
							return;
						}
						msg.arg1 = FEEDBACK_POST_ERROR;
						if(mHandler != null)
							mHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isStart = false;
					 
				} else {// 有网络的话,发送反馈信息
					if(!isCancelled){
						// Stops early on HTTP 200; with REDIRECT_TIME at 1 only one post is made.
						for(int i=0; i<REDIRECT_TIME; i++){
							responeInfos = CommonUtils.sendHttpPost(feedbackUrl, jsonContent, mContext, "UTF-8");
							if(responeInfos.getResponseCode() == 200 )
								break;
						}
						
						//服务器返回正确状态
						if (!responeInfos.hasException() && responeInfos.getResponseCode() == 200) {
							String str = responeInfos.getHtmlStr();						
							LogUtils.writeLog("FeedbackActivity----responeInfos----" + str);
							if(str != null && str.trim().equals(SERVER_RESPONSE_OK)){//服务器返回SERVER_RESPONSE_OK，说明消息发送成功
								msg.arg1 = FEEDBACK_POST_OK;
								// Every saved record was part of this payload, so deleting both
								// files keeps them from being sent twice.
								deleteFileIfExist(FEEDBACK_ERRORLOG_FILE_NAME, mContext);
								deleteFileIfExist(FEEDBACK_USER_FILE_NAME, mContext);
								PreferencesUtils.setPreference(mContext, "NEED_REUPLOAD_ERRORLOG",false);
							}
							else{		//消息发送不成功
									msg.arg1 = FEEDBACK_POST_ERROR;
									if(isUserFeedback){
										save2File(mContext, fdbJson, FEEDBACK_USER_FILE_NAME);
										PreferencesUtils.setPreference(mContext, "NEED_REUPLOAD_ERRORLOG",true);
									}
							}
						}
						else{
							msg.arg1 = FEEDBACK_POST_ERROR;							
							//如果是用户反馈，保存到文件以便重传
							if(isUserFeedback){
								save2File(mContext, fdbJson, FEEDBACK_USER_FILE_NAME);
								PreferencesUtils.setPreference(mContext, "NEED_REUPLOAD_ERRORLOG",true);
							}
						}
						// A cancel that arrives during the post suppresses the Handler message,
						// but the file and preference changes above have already been made.
						if(isCancelled){//如果已取消，就结束此次反馈
							isStart = false;
							return;
						}
						if(mHandler != null)
							mHandler.sendMessage(msg);
						isStart = false;
					}
					else{//如果已取消，就结束此次反馈
						isStart = false;
						return;
					}
				}
			}
		}
	}
	
	/**
	 * 保存字符串到文件
	 */
	private void save2File(Context context , String jsonContent, String fileName) {
		logger.d("saveToFile() ---- begin save log");
		if(jsonContent == null || jsonContent.equals(""))
			return;
		// Only the two known log files are written; any other name is ignored.
		if(!fileName.equals(FeedbackHelper.FEEDBACK_ERRORLOG_FILE_NAME)
				&& !fileName.equals(FeedbackHelper.FEEDBACK_USER_FILE_NAME)){
			return;
		}
	
		FileOutputStream fout = null;
		try{
			JSONArray newJsonArray = new JSONArray();
			// Null means the record duplicates a saved one or reading or parsing failed, and the
			// file is then left unchanged.
			newJsonArray = buildJsonArrayIfNeed(context, fileName, jsonContent);
			if(newJsonArray == null) {
				 logger.e("saveToFile --- newJsonArray is null!");
				 return;
			}
			String strArray = newJsonArray.toString();
			// MODE_PRIVATE replaces the file, so the whole merged array is rewritten each time
			// rather than appended.
			fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte [] saveByte = strArray.getBytes();
			logger.d("save2File---saveByte:" + strArray);
			fout.write(saveByte);
			logger.d("save2File---save successed!");
			return;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(fout!=null)
			try {
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * 创建jsonArray
	 */
	private JSONArray buildJsonArrayIfNeed(Context context, String fileName, String jsonContent) {
		// Returns the array to write: the new record alone when no file exists, the saved records
		// plus the new one trimmed to ERRORLOG_SIZE, an empty array when the file holds only
		// whitespace, or null on a duplicate or any exception.
		FileInputStream fin = null;
		JSONArray newJsonArray = new JSONArray();
		try{
			JSONObject newJsonContent = new JSONObject(jsonContent);
			File file = context.getFileStreamPath(fileName);
			if(!file.exists()){	//如果没有日志文件的时候不用合并	
				newJsonArray.put(newJsonContent);//就只有一个反馈信息即可
				return newJsonArray;
			}
			//若日志文件已经存在，需要判断当前反馈和文件中的有没有重复
			fin = context.openFileInput(fileName);
			// The available() count is taken as the whole file size and read in a single call.
			int length = fin.available(); 
			byte [] buffer = new byte[length]; 
			fin.read(buffer);     
			String strTemp = EncodingUtils.getString(buffer, "UTF-8"); 
			if(strTemp == null || strTemp.trim().equals("")) {//文件中无信息时返回空数组
				return newJsonArray;	
			}
			JSONArray jsonArrayTemp = new JSONArray(strTemp);
			if(jsonArrayTemp == null || newJsonContent == null){
				return newJsonArray;	
			}
			// Each saved element is cast to JSONObject; a non-object element throws, and the catch
			// below returns null.
			for(int i =0; i< jsonArrayTemp.length(); i++){
				JSONObject oldJsonContent= (JSONObject) jsonArrayTemp.get(i);
				
				//如果新反馈的信息和之前的重复，就不保存到文件中去了！
				if(isNeedSave(newJsonContent, oldJsonContent)){
					logger.d("save2File-----this str has been saved before!");
					fin.close();	
					return newJsonArray = null;	
				}
			}
			//新反馈的信息和旧信息不同，就加进去
			jsonArrayTemp.put(newJsonContent);			

			//只保存5条信息
			newJsonArray = holdErrorLogSize(jsonArrayTemp, FeedbackHelper.ERRORLOG_SIZE);
			return newJsonArray;
		}catch (Exception e) {
			e.printStackTrace();
			return newJsonArray = null;	
		}
		finally{
			if(fin != null){
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	//只保存最后count条信息
	private JSONArray holdErrorLogSize(JSONArray jsonArrayTemp, int count){
		JSONArray newJsonArray;
		try {
			newJsonArray = new JSONArray();
			int arrayCount = jsonArrayTemp.length();//大于count的话，只放后面count个数
			// Example: 7 records with count 5 gives i = 5..1, copying indices 2 to 6, so the
			// newest five stay in their original order.
			if(arrayCount > count){
				for(int i = count; i>0; i--){				// newJsonArray此时只保存了count条信息
					newJsonArray.put(jsonArrayTemp.get(arrayCount - i));
				}
			}
			else{
				// At or under the limit the same array object is returned, not a copy.
				newJsonArray = jsonArrayTemp;
			}
			logger.d("holdErrorLogSize-----newJsonArray:" + newJsonArray.toString());
			return newJsonArray;
		} catch (Exception e) {
			e.printStackTrace();
			return newJsonArray = null;	
		}	
	}
	
	//新反馈的信息和旧信息是否重复
	private boolean isNeedSave(JSONObject newJsonContent,
			JSONObject oldJsonContent) throws JSONException {
		// True when content, commonError and log all match exactly, which the caller treats as a
		// duplicate; getString throws if a key is missing, and the caller's catch then returns
		// null.
		return oldJsonContent.getString("content").equals(newJsonContent.getString("content"))	&&
		oldJsonContent.getString("commonError").equals(newJsonContent.getString("commonError"))	&&
		oldJsonContent.getString("log").equals(newJsonContent.getString("log")) ;
	}

    //根据文件名获取文件中内容
	private String getJsonArrayFromFile(String strFileFullName, Context ctx) {
        // Returns the raw file text, or an empty string when the file is missing or can't be read;
        // callers test it with TextUtils.isEmpty before parsing.
        File file = new File(ctx.getFilesDir(), strFileFullName);
        String result = "";
        if (file.exists()) {
        	FileInputStream fin = null;
        	try {
            	fin = ctx.openFileInput(strFileFullName);
                int length = fin.available(); 
                byte [] buffer = new byte[length]; 
                fin.read(buffer);     
                result = EncodingUtils.getString(buffer, "UTF-8"); 
                logger.d("UploadFeedbackThread-----errorlogFile:"+result);
                return result;
            } catch (Exception e) {
 				e.printStackTrace();
				return result;
 			}
        	finally{
        		if(fin != null){
        			try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
        	}
        } else {
        	return result;
         } 
	}
	
	 //删除存在的文件
	public void deleteFileIfExist(String strFileFullName, Context ctx) {
		 // Looks in the app's private files directory, where openFileOutput writes the two log
		 // files.
		 File file = new File(ctx.getFilesDir(), strFileFullName);
		 if (file.exists()) {
			 file.delete();
		 }
	 }
	/**
	 * 创建json内容
	 */
	private String buildJsonContent(Context mContext, String errorLog, String contents, String commonError, int feedbackType){
		JSONObject eWalk = new JSONObject();
		try {
			eWalk.put("content", contents);
			eWalk.put("feedbackType", String.valueOf(feedbackType));//1.用户反馈;2.异常反馈
			String contacts = PhoneStateUtils.getNativePhoneNumber(mContext);
			// An empty phone number is sent as "0".
			if(contacts.equals(""))
				contacts = "0";
			eWalk.put("contacts", contacts);
			// The timestamp includes milliseconds and a numeric time-zone offset.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");       
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间       
			eWalk.put("date", formatter.format(curDate));
			eWalk.put("terminalType", PhoneStateUtils.getPhoneModel());
			eWalk.put("OSName","Android");
			eWalk.put("OSVersion", PhoneStateUtils.getOsVersion());
			eWalk.put("softwareVersion", CommonUtils.getVersionName(mContext));
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			// When there is no connection info or no SSID, an empty SSID is sent.
			if(info != null && info.getSSID()!=null)
				eWalk.put("SSID", info.getSSID());
			else 
				eWalk.put("SSID", "");
			// The log text is sent Base64-encoded from its bytes in the platform default charset.
			eWalk.put("log", Base64.encode(errorLog.getBytes()));
			eWalk.put("commonError", commonError);
			// 做md5加密
			String phoneNum = MultiAccountManager.getLastLoginedAccount(mContext);
			// A number accepted by checkPhoneNumber is partly masked: its first 7 characters are
			// kept, followed by characters 8 to 23 of its MD5 string. Other accounts pass
			// unchanged if checkLoginAcc accepts them; otherwise clientId is empty.
			if (CommonUtils.checkPhoneNumber(phoneNum)) {
				String md5 = CommonUtils.getMD5(phoneNum);
				if(!TextUtils.isEmpty(md5)){
					md5 = md5.substring(8, 24);
				}
				phoneNum = phoneNum.substring(0, 7) + md5;
			} else if(!CommonUtils.checkLoginAcc(phoneNum)) {
				phoneNum = "";
			}
			eWalk.put("clientId", phoneNum);
			eWalk.put("province","");
			eWalk.put("city","");		
 		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return eWalk.toString();
	}
	
	/**
	 * 判断是否可以联网
	 */
	private Boolean isHasNetWork() {
		// Needs both an available active network and a passing AuthenPortal.isOnline() check;
		// connectivity without that check counts as offline.
		ConnectivityManager cm = (ConnectivityManager) fdbContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isAvailable()) {
			if(mAuthenPortal != null && mAuthenPortal.isOnline()){
				logger.d("isHasNetWork()----true");
				return true;
			} else {
				return false;
			}
		} else {
			logger.d("isHasNetWork()----false");
			return false;
		}
	}
	
	/**
	 * 取消
	 */
	public void cancel(){
		// Takes effect only at the upload thread's checkpoints; a post already in progress still
		// completes.
		isCancelled = true;
	}
}
