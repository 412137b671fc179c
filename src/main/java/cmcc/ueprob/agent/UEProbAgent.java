/*
 * Collects app usage analytics: session lifecycle, crash logs, custom events and flush requests.
 * The public static entry points check their input and hand the work to a new TriggerThread with
 * an action code (0 pause, 1 resume, 2 error, 3 event), or post a flush straight away. The
 * synchronized TriggerThread_On* methods keep session state in SharedPreferences (session id,
 * start and end millis, summed duration, activity list). They also build small JSON messages, each
 * posted to one background looper thread. There UEProbAgentThread_CheckCommandAndWriteFileCache
 * merges a message into the cached body, then uploads it or writes it back to the file cache,
 * based on network state and the policy codes that InitialConfig stores in PublicResource.
 */
package cmcc.ueprob.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEProbAgent
{
	private static final String log_tag = "UEProbAgent";
	/**
	 * Built when the class first loads, so the background thread starts the first time any member
	 * of this class is used.
	 */
	public static final UEProbAgent mstatic_Agent = new UEProbAgent();
	/**
	 * Bound to the looper of the thread started in the constructor. Every Post* method enqueues
	 * here, so merging, uploading and cache writes run one at a time off the caller's thread.
	 */
	private final Handler m_AgentThreadHandler;
	/**
	 * The context from the latest resume. Pause compares against it by reference, so only the
	 * instance that last resumed closes the running span.
	 */
	private Context m_Context;
	
	private UEProbAgent()
	{
		HandlerThread localThread = new HandlerThread("UEProbAgent");
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists.
		localThread.start();
		m_AgentThreadHandler = new Handler(localThread.getLooper());
	}
	
	/**
	 * Returns false only for a null config, or a service_api that is present but empty. If
	 * service_api is missing, the previous endpoint is kept (or set to "" if it was null) and the
	 * other keys are still read. Missing optional keys fall back to the defaults set in the catch
	 * blocks.
	 */
	public static boolean InitialConfig(JSONObject paramConfig)
	{
		boolean result = false;
		if (paramConfig!=null)
		{
			try
			{
				PublicResource.webservice_log_api = paramConfig.getString("service_api");
				if (PublicResource.webservice_log_api==null || PublicResource.webservice_log_api.length()<1)
					return false;
			}
			catch(JSONException e)
			{
				;
			}
			catch(Exception e)
			{
				;
			}
			finally
			{
				// A finally block also runs on the early return above, so the endpoint is never
				// left null.
				if (PublicResource.webservice_log_api==null)
					PublicResource.webservice_log_api = "";
			}
			
			try
			{
				PublicResource.new_session_timer = paramConfig.getLong("session_timer");
			}
			catch(JSONException e)
			{
				;
			}
			catch(Exception e)
			{
				;
			}
			finally
			{
				// A missing key keeps the previous timer, which is then clamped. For example, a
				// configured 1000 ms becomes 3000 ms, so sessions split after at least three
				// seconds away.
				if (PublicResource.new_session_timer < 3000L)
					PublicResource.new_session_timer = 3000L;
			}
			
			try
			{
				PublicResource.wifi_proxy_addr = paramConfig.getString("proxy_addr");
			}
			catch(JSONException e)
			{
				PublicResource.wifi_proxy_addr = null;
			}
			catch(Exception e)
			{
				PublicResource.wifi_proxy_addr = null;
			}
			
			try
			{
				PublicResource.wifi_proxy_port = paramConfig.getInt("proxy_port");
			}
			catch(JSONException e)
			{
				PublicResource.wifi_proxy_port = 0;
			}
			catch(Exception e)
			{
				PublicResource.wifi_proxy_port = 0;
			}
			
			try
			{
				PublicResource.flag_user_location_open = paramConfig.getBoolean("flag_get_location");
			}
			catch(JSONException e)
			{
				PublicResource.flag_user_location_open = false;
			}
			catch(Exception e)
			{
				PublicResource.flag_user_location_open = false;
			}
			
			try
			{
				// Default 12: in CheckPolicyPermision, 10 sends any type, 11 sends on launch and
				// 12 sends on terminate; error messages are sent under every batch code.
				PublicResource.flag_batch_policy = paramConfig.getInt("batch_policy");
			}
			catch(JSONException e)
			{
				PublicResource.flag_batch_policy = 12;
			}
			catch(Exception e)
			{
				PublicResource.flag_batch_policy = 12;
			}
			
			try
			{
				// Default 22: in CheckPolicyPermision, 20 sends only on flush, 21 sends one launch
				// upload per day, 22 sends only over Wi-Fi and 29 always sends.
				PublicResource.flag_upload_policy = paramConfig.getInt("upload_policy");
			}
			catch(JSONException e)
			{
				PublicResource.flag_upload_policy = 22;
			}
			catch(Exception e)
			{
				PublicResource.flag_upload_policy = 22;
			}
			
			result = true;
		}
		return result;
	}
	
	public static void onResume(Context paramContext)
	{
		String app_key = Utilities.GetAppKey(paramContext);
		// Uses the app key from Utilities and the fixed channel "reserved".
		onResume(paramContext,app_key,"reserved");
	}
	
	public static void onResume(Context paramContext,
								String paramApplicationKey,
								String paramChannel)
	{
		// Every exception is swallowed, so analytics calls never throw into the host app.
		try
		{
			if (paramContext == null)
				return;
			if ((paramApplicationKey == null) || (paramApplicationKey.length()==0))
				return;
			// The key and channel are passed through GetSecureStringEmpty and cut to at most 256
			// characters before use.
			String localApplicationKey = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(paramApplicationKey),
																				256);
			String localChannel = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(paramChannel),
																				256);
			// Action code 1 (resume). The session work runs on the new thread, so the caller
			// returns at once.
			new TriggerThread(paramContext,localApplicationKey,localChannel,1).start();
		}
		catch(Exception ex)
		{
			return;
		}
	}
	
	public static void onPause(Context paramContext)
	{
		
		try
		{
			if (paramContext == null)
				return;
			// Action code 0 (pause). Only the context is passed; the span is closed from the
			// stored start time.
			new TriggerThread(paramContext,0).start();
			Utilities.GetAppKey(paramContext);
		}
		catch(Exception ex)
		{
			return;
		}
		
	}
	
	public static void onError(Context paramContext)
	{
		try
		{
			String app_key = Utilities.GetAppKey(paramContext);
			if ((app_key == null) || (app_key.length()==0))
				return;

			if (paramContext == null)
				return;
			// Action code 2 (error). The log scan and the logcat calls happen on the new thread.
			new TriggerThread(paramContext,app_key,2).start();
		}
		catch(Exception ex)
		{
			return;
		}
		
	}

	public static void onEvent(Context paramContext, String paramEventTag)
	{
		// Every overload funnels into the five-argument form. Missing attribute and label are
		// passed as null, and the count defaults to 1.
		UEProbAgent.onEvent(paramContext, paramEventTag, null, null, 1);
	}
	
	public static void onEvent(Context paramContext, String paramEventTag, String paramEventLable, int paramEventAcc)
	{
		UEProbAgent.onEvent(paramContext, paramEventTag, null, paramEventLable, paramEventAcc);
	}
	
	public static void onEvent(Context paramContext, String paramEventTag, String paramEventAttr, String paramEventLabel)
	{
		UEProbAgent.onEvent(paramContext, paramEventTag, paramEventAttr, paramEventLabel, 1);
	}
	
	public static void onEvent(Context paramContext, String paramEventTag, String paramEventAttr, String paramEventLabel, int paramEventAcc)
	{
		try
		{
			String appKey = Utilities.GetAppKey(paramContext);
			if ((appKey == null) || (appKey.length()==0))
				return;

			if (paramContext == null)
				return;
			if ((paramEventTag == null)||(paramEventTag == "")) return;
			
			// Null attribute and label become "", so the event JSON always carries both keys.
			if ( (paramEventAttr == null) || (paramEventAttr == "") ) paramEventAttr = "";
			if ( (paramEventLabel == null) || (paramEventLabel == "") ) paramEventLabel = "";
			// Zero or negative counts are dropped without any message.
			if (paramEventAcc <=0) return;
			// The tag is cut to 64 characters; the label and attribute to 128.
			String localEventTag = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(paramEventTag), 64);
			String localEventLabel = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(paramEventLabel), 128);
			String localEventAttribute = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(paramEventAttr), 128);
			new TriggerThread(paramContext,appKey,localEventTag,localEventAttribute, localEventLabel,paramEventAcc,3).start();
		}
		catch(Exception ex)
		{
			return;
		}
		
	}
	
	public static void flush(Context paramContext)
	{
		try
		{
			// Flush skips TriggerThread and posts straight to the agent handler from the calling
			// thread.
			mstatic_Agent.UIMainThread_OnFlush(paramContext);
			Utilities.GetAppKey(paramContext);
		}
		catch(Exception ex)
		{
			return;
		}
		
	}
	
	/**
	 * Starts a new session when the app has been away longer than new_session_timer; otherwise it
	 * resumes the stored session.
	 */
	public synchronized void TriggerThread_OnResumeAction(Context paramContext,
															String paramAppKey,
															String paramDeliverChannel)
	{
		m_Context = paramContext;
		SharedPreferences localSharedPreferences = Util_SPTools.GetAppStatement(paramContext);
		if (localSharedPreferences != null)
		{
			if (IfTimeOutForNewSession(localSharedPreferences))
				ActionOnNewSessionStart(paramContext,paramAppKey,localSharedPreferences);
			else
				ActionOnOldSessionStart(paramContext,localSharedPreferences);
		}
	}
	
	public synchronized void TriggerThread_OnErrorAction(Context paramContext,String paramAppName)
	{
		// An empty result means no log qualified (see ActionOnError_ReadAndroidAppErrorLog).
		String localErrorLog = ActionOnError_ReadAndroidAppErrorLog(paramContext);
		if (localErrorLog != "")
		{
			// Logs longer than max_error_log_length are dropped, not truncated.
			if (localErrorLog.length() <= PublicResource.max_error_log_length)
				this.PostErrorMessage2UEProbAgentThread(paramContext,localErrorLog);
		}
	}
	
	public synchronized void TriggerThread_OnEventAction(Context paramContext, String paramAppKey, String paramEventTag, String paramEventAttr, String paramEventLabel,int paramEventAcc)
	{
		SharedPreferences localSharedPreferences = Util_SPTools.GetAppStatement(paramContext);
		if (localSharedPreferences != null)
		{
			this.PostEventMessage2UEProbAgentThread(paramContext,localSharedPreferences,paramEventTag,paramEventAttr,paramEventLabel, paramEventAcc);
		}
	}
	
	
	/**
	 * Closes the span opened by the last resume. It adds the elapsed time to the stored duration
	 * and resets start_millis to -1, so a second pause with no resume in between changes nothing.
	 */
	public synchronized void TriggerThread_OnPauseAction(Context paramContext)
	{
		if(m_Context == paramContext)
		{
			m_Context = paramContext;
			
			SharedPreferences tmpUEProbStateSharedPreferences = Util_SPTools.GetAppStatement(paramContext);
			if (tmpUEProbStateSharedPreferences != null)
			{
				long tmpStartTime = tmpUEProbStateSharedPreferences.getLong(JSONUtilities.tkn_start_millis.getKey(), -1L);
				if (tmpStartTime != -1L)
				{
					long tmpPauseTime = System.currentTimeMillis();
					// Example: start 1000, pause at 4500 gives a span of 3500; a stored duration
					// of 2000 becomes 5500.
					long tmpMillisSpam = tmpPauseTime - tmpStartTime;
					long tmpDuration = tmpUEProbStateSharedPreferences.getLong(JSONUtilities.tkn_duration.getKey(), 0L);
					SharedPreferences.Editor localEditor = tmpUEProbStateSharedPreferences.edit();
					if ( PublicResource.flag_activity_duration_track )
					{
						//Read activities
						String localActivityString = tmpUEProbStateSharedPreferences.getString(JSONUtilities.tkn_activities.getKey(), "");
						//record this Activity -- [activityName, timeSpam]
						String className=paramContext.getClass().getName();
						//append
						if (!"".equals(localActivityString))
							localActivityString += ";";
						// Entries build up as "[pkg.MainActivity,3500];[pkg.OtherActivity,1200]".
						// The terminate message splits on ';' and parses each entry back with new
						// JSONArray.
						localActivityString += "[" + className + "," + String.valueOf(tmpMillisSpam) + "]";
						//write into SP
						localEditor.remove(JSONUtilities.tkn_activities.getKey());
						localEditor.putString(JSONUtilities.tkn_activities.getKey(), localActivityString);
					}
					localEditor.putLong(JSONUtilities.tkn_start_millis.getKey(), -1L);
					localEditor.putLong(JSONUtilities.tkn_end_millis.getKey(), tmpPauseTime);
					localEditor.putLong(JSONUtilities.tkn_duration.getKey(), tmpDuration + tmpMillisSpam);
					// commit writes synchronously, so the next resume on this thread reads the
					// updated end time.
					localEditor.commit();
				}
			}
		}
	}
	
	private synchronized void UIMainThread_OnFlush(Context paramContext)
	{
		this.PostFlushJSON2UEProbAngetThread(paramContext);
	}
	
	/**
	 * The order matters. The terminate message must read the old session id, duration and
	 * activities before they are overwritten. The launch message must read the new id, so it is
	 * posted after the commit.
	 */
	private String ActionOnNewSessionStart(Context paramContext, 
											String paramAppKey,
											SharedPreferences paramSharedPreferences)
	{
		this.PostTerminateMessage2UEProbAgentThread(paramContext,paramSharedPreferences);
		long currentTime = System.currentTimeMillis();
		// Returns the new session id.
		String localSessionID = Utilities.GenerateSessionID(paramAppKey,paramContext);
		SharedPreferences.Editor localEditor= paramSharedPreferences.edit();
		localEditor.putString(JSONUtilities.tkn_appkey.getKey(), paramAppKey);
		localEditor.putString(JSONUtilities.tkn_session_id.getKey(), localSessionID);
		localEditor.putLong(JSONUtilities.tkn_start_millis.getKey(), currentTime);
		localEditor.putLong(JSONUtilities.tkn_end_millis.getKey(), -1L);
		localEditor.putLong(JSONUtilities.tkn_duration.getKey(), 0L);
		localEditor.putString(JSONUtilities.tkn_activities.getKey(), "");
		localEditor.commit();
		this.PostLaunchJSON2UEProbAngetThread(paramContext,paramSharedPreferences);
		return localSessionID;
	}
	
	/**
	 * Continues the current session. It restarts the span and marks the session active (end -1),
	 * keeping the id, the duration so far and the activity list.
	 */
	private String ActionOnOldSessionStart(Context paramContext, SharedPreferences paramSharedPreferences)
	{
		Long systemTime = System.currentTimeMillis();
		SharedPreferences.Editor localEditor = paramSharedPreferences.edit();
		localEditor.putLong(JSONUtilities.tkn_start_millis.getKey(), systemTime);
		localEditor.putLong(JSONUtilities.tkn_end_millis.getKey(), -1L);
		localEditor.commit();
		String localSessionID = paramSharedPreferences.getString(JSONUtilities.tkn_session_id.getKey(), null);
		return localSessionID;
	}
	
	/**
	 * Dumps the buffered AndroidRuntime error lines in raw format for this package. The text is
	 * kept only if some line mentions "exception" (any case) and some line contains the package
	 * name. Lines containing "thread attach failed" are left out of the text. Any exception is
	 * swallowed, and the value gathered so far, usually "", is returned.
	 */
	private static String ActionOnError_ReadAndroidAppErrorLog(Context paramContext)
	{
		String localLOGString = "";
		try
		{
			String tmpPkgName = paramContext.getPackageName();
			String readBuffer = "";
			
			boolean flgAtLeastOneLineRead = false;
			boolean flgHadExcaption = false;
		
			ArrayList<String> localCmdLineArrayList = new ArrayList<String>();
			localCmdLineArrayList.add("logcat");
			localCmdLineArrayList.add("-d");
			localCmdLineArrayList.add("-v");
			localCmdLineArrayList.add("raw");
			localCmdLineArrayList.add("-s");
			localCmdLineArrayList.add("AndroidRuntime:E");
			localCmdLineArrayList.add("-p");
			localCmdLineArrayList.add(tmpPkgName);
			Process localProcess = Runtime.getRuntime().exec(localCmdLineArrayList.toArray(new String[localCmdLineArrayList.size()]));
			// Reads the process output with a 1024-character buffer until end of stream.
			BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()),1024);
			String tmpReadLine = localBufferedReader.readLine();
			while (tmpReadLine != null)
			{
				if (tmpReadLine.indexOf("thread attach failed") < 0)
				{
					readBuffer += tmpReadLine;
					readBuffer += '\n';
				}
				
				if ((flgHadExcaption == false) && (tmpReadLine.toLowerCase().indexOf("exception") >= 0))
					flgHadExcaption = true;
				
				if ((flgAtLeastOneLineRead == false) && (tmpReadLine.indexOf(tmpPkgName) >= 0 ))
					flgAtLeastOneLineRead = true;
				
				tmpReadLine = localBufferedReader.readLine();
			}
			
			if ((readBuffer.length() > 0) && (flgHadExcaption == true) && (flgAtLeastOneLineRead == true))
				localLOGString = readBuffer;
			
			// Clears the log after reading, so the same crash is not reported again by the next
			// error call.
			Runtime.getRuntime().exec("logcat -c");
			return localLOGString;
		}
		catch (Exception e)
		{
			;
		}
		return localLOGString;
	}

	
	/**
	 * Sends nothing if no session id is stored; otherwise the launch message carries the type,
	 * session id and local time.
	 */
	private void PostLaunchJSON2UEProbAngetThread(Context paramContext,SharedPreferences paramSharedPreferences)
	{
		String tmpSessionID = paramSharedPreferences.getString(JSONUtilities.tkn_session_id.getKey(), null);
		if (tmpSessionID != null)
		{
			String localCurrTimeString = Utilities.GetTimeString(Calendar.getInstance().getTime());
			JSONObject localJSONObject = new JSONObject();
			try
			{
				localJSONObject.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_launch.getKey());
				localJSONObject.put(JSONUtilities.tkn_session_id.getKey(), tmpSessionID);
				localJSONObject.put(JSONUtilities.tkn_time.getKey(), localCurrTimeString);
			}
			catch(JSONException e)
			{
				return;
			}

			m_AgentThreadHandler.post(new AgentThreadRunnable(this,paramContext,localJSONObject));
		}
	}
	
	/**
	 * On the first launch there is no earlier session id, so no terminate message is sent.
	 */
	private void PostTerminateMessage2UEProbAgentThread(Context paramContext,SharedPreferences paramSharedPreferences)
	{
		String sessionId = paramSharedPreferences.getString(JSONUtilities.tkn_session_id.getKey(), null);
		if (sessionId != null)
		{
			// A missing or non-positive duration is reported as 0. It is put into the JSON as a
			// string.
			Long localLong = Long.valueOf(paramSharedPreferences.getLong(JSONUtilities.tkn_duration.getKey(), -1L));
			if (localLong.longValue()<=0L)
				localLong = Long.valueOf(0);
			
			String localCurrTimeString = Utilities.GetTimeString(Calendar.getInstance().getTime());
			JSONObject localJSONObject = new JSONObject();
			try
			{
				localJSONObject.put(JSONUtilities.tkn_type.getKey(),JSONUtilities.tkn_terminate.getKey());
				localJSONObject.put(JSONUtilities.tkn_session_id.getKey(),sessionId);
				localJSONObject.put(JSONUtilities.tkn_time.getKey(),localCurrTimeString);
				localJSONObject.put(JSONUtilities.tkn_duration.getKey(),String.valueOf(localLong.longValue()));
				
				if ( PublicResource.flag_activity_duration_track )
				{
					//Read activities form SP
					String local_activity_string = paramSharedPreferences.getString(JSONUtilities.tkn_activities.getKey(),"");
					if (!"".equals(local_activity_string))
					{
						//get activities array   parse activity array
						String [] arrayOfString = local_activity_string.split(";");
						JSONArray actionJSONArray = new JSONArray(); 
						for (int index=0;index<arrayOfString.length;index++)
						{
							String localAction = arrayOfString[index];
							// Each stored "[name,millis]" entry is parsed back into a two-element
							// array. If any entry fails to parse, the JSONException drops the
							// whole terminate message.
							JSONArray actionNameAndTimeSpan = new JSONArray(localAction);
							actionJSONArray.put(actionNameAndTimeSpan);
						}						
						localJSONObject.put(JSONUtilities.tkn_activities.getKey(),actionJSONArray);

					}
				}
			}
			catch(JSONException e)
			{
				return;
			}
			// The terminate message is posted only once all fields are filled.
			m_AgentThreadHandler.post(new AgentThreadRunnable(this,paramContext,localJSONObject));
		}
	}
	
	private void PostErrorMessage2UEProbAgentThread(Context paramContext, String paramErrLog)
	{
		String localCurrTimeString = Utilities.GetTimeString(Calendar.getInstance().getTime());
		JSONObject localJSONObject = new JSONObject();
		try
		{
			localJSONObject.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_error.getKey());
			// The raw log text goes under the context key.
			localJSONObject.put(JSONUtilities.tkn_context.getKey(), paramErrLog);
			localJSONObject.put(JSONUtilities.tkn_time.getKey(), localCurrTimeString);
		}
		catch(JSONException e)
		{
			return;
		}
		
		m_AgentThreadHandler.post(new AgentThreadRunnable(this,paramContext,localJSONObject));
	}
	
	private void PostFlushJSON2UEProbAngetThread(Context paramContext)
	{
		// The flush message carries only its type; it adds nothing to the body but still leads to
		// a send attempt for the cached body.
		JSONObject localJSONObject = new JSONObject();
		try
		{
			localJSONObject.put(JSONUtilities.tkn_type.getKey(),JSONUtilities.tkn_flush.getKey());
		}
		catch(JSONException e)
		{
			return;
		}
		
		m_AgentThreadHandler.post(new AgentThreadRunnable(this,paramContext,localJSONObject));
	}
	
	private void PostEventMessage2UEProbAgentThread(Context paramContext, SharedPreferences paramSharedPreferences, String paramEventTag, String paramEventAttr, String paramEventLabel, int paramEventAcc)
	{
		// An event sent before any session exists gets "" as its session id.
		String tmpSessionID = paramSharedPreferences.getString(JSONUtilities.tkn_session_id.getKey(), "") ;
		String localCurrTimeString = Utilities.GetTimeString(Calendar.getInstance().getTime());
		JSONObject localJSONObject = new JSONObject();
		try
		{
			localJSONObject.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_event.getKey());
			localJSONObject.put(JSONUtilities.tkn_session_id.getKey(), tmpSessionID);
			localJSONObject.put(JSONUtilities.tkn_time.getKey(), localCurrTimeString);
			localJSONObject.put(JSONUtilities.tkn_tag.getKey(), paramEventTag);
			localJSONObject.put(JSONUtilities.tkn_attribute.getKey(), paramEventAttr);
		    localJSONObject.put(JSONUtilities.tkn_label.getKey(), paramEventLabel);
			localJSONObject.put(JSONUtilities.tkn_acc.getKey(), paramEventAcc);
		}
		catch(JSONException e)
		{
			return;
		}
		
		m_AgentThreadHandler.post(new AgentThreadRunnable(this,paramContext,localJSONObject));
	}	
		
	/**
	 * Runs on the agent thread. It builds {header, body}, where the body is the cached body from
	 * Util_JsonTools with the command appended under an array keyed by its type; the type field is
	 * removed first. Example: cached {"event":[e1]} plus a new event e2 gives {"event":[e1,e2]}. A
	 * non-null HTTP reply counts as success and clears the header and cache. A failed or refused
	 * send writes the whole merged body back, so it is retried with the next message.
	 */
	public void UEProbAgentThread_CheckCommandAndWriteFileCache(Context paramContext,
																	JSONObject paramCommandJSON)
	{
		JSONObject localUploadJSON = new JSONObject();
		JSONObject localHeaderJSON = Util_JsonTools.CreateHeaderJson(paramContext);
		JSONObject localBodyJSON = Util_JsonTools.CreateBodyJson(paramContext);
		// With no header, the command is neither sent nor cached.
		if (localHeaderJSON != null)
		{
			String localInterfaceType = null;
			try
			{
				localInterfaceType = paramCommandJSON.getString(JSONUtilities.tkn_type.getKey()) ;
				if(null == localInterfaceType)
					return;
				
				if(localInterfaceType != JSONUtilities.tkn_flush.getKey())
				{
					paramCommandJSON.remove(JSONUtilities.tkn_type.getKey());
					if(localBodyJSON != null)
					{
						// isNull is true for an absent key too, so the first command of each type
						// starts a new array.
						if(localBodyJSON.isNull(localInterfaceType))
						{
							JSONArray localJSONArray = new JSONArray();
							localJSONArray.put(paramCommandJSON);
							localBodyJSON.put(localInterfaceType, localJSONArray);
						}
						else
						{
							localBodyJSON.getJSONArray(localInterfaceType).put(paramCommandJSON);
						}
					}
					else
					{
						localBodyJSON = new JSONObject();
						JSONArray localJSONArray = new JSONArray();
						localJSONArray.put(paramCommandJSON);
						localBodyJSON.put(localInterfaceType, localJSONArray);
					}
				}
				// A flush with no cached body has nothing to send, so the method stops here.
				if(null == localBodyJSON)
					return;
				localUploadJSON.put(JSONUtilities.tkn_header.getKey(), localHeaderJSON);
				localUploadJSON.put(JSONUtilities.tkn_body.getKey(), localBodyJSON);
			}catch(JSONException e)
			{
				// A JSON failure while merging discards the stored header and the cached file.
				Util_SPTools.DelHeaderFileSP(paramContext);
				Util_FileCache.DelCacheFile(paramContext);
				return;
			}
			
			if ( CheckPolicyPermision(localInterfaceType, paramContext) )
			{
					String tmpRcvBuffer = Util_Http.SendAndRcvHTTP(paramContext, localUploadJSON, PublicResource.webservice_log_api);
					if (tmpRcvBuffer != null)
					{
						// Under upload policy 21, a successful send records today's upload, so
						// later launches that day are cached instead of sent.
						if (PublicResource.flag_upload_policy == 21)
							Util_SPTools.SetUpdateStatus(paramContext, "true");

						Util_SPTools.DelHeaderFileSP(paramContext);
						Util_FileCache.DelCacheFile(paramContext);
					}
					else
						Util_FileCache.Write2CacheFile(paramContext, localBodyJSON);
			}
			else
					Util_FileCache.Write2CacheFile(paramContext, localBodyJSON);
		}
	}
	
	
	/**
	 * Refuses to send when the app holds ACCESS_NETWORK_STATE and no network is connected. Without
	 * that permission, connectivity is not checked. After that, the upload policy code is checked,
	 * then the batch policy code. An unknown upload code never permits a send.
	 */
	private static boolean CheckPolicyPermision(String paramInterfaceType, Context paramContext)
	{
		boolean result = true;
		PackageManager localPackageManager = paramContext.getPackageManager();
		if (localPackageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", paramContext.getPackageName()) == PackageManager.PERMISSION_GRANTED
				&& !Utilities.CheckIfNetworkConnected(paramContext))
		{
			result = false;
		}
		else
		{
			boolean flgPermitSend = false;
			if ( PublicResource.flag_upload_policy == 20 )
				flgPermitSend = paramInterfaceType.equalsIgnoreCase(JSONUtilities.tkn_flush.getKey());
			else if ( PublicResource.flag_upload_policy == 21 )
			{
				SharedPreferences localSharedPreferences = Util_SPTools.GetUpdateStatus(paramContext);
				String dateString = Utilities.GetDateFormatStr();
				// Example under policy 21: the first launch of a day with no "true" stored under
				// today's date is sent; after the successful send sets it, later launches that day
				// are refused.
				if (localSharedPreferences.getString(dateString,"false").equals("true") || !( JSONUtilities.tkn_launch.getKey().equals(paramInterfaceType)) )
					flgPermitSend = false;
				else
					flgPermitSend = true;
			}
			else if ( PublicResource.flag_upload_policy == 22 )
				flgPermitSend = Utilities.GetNetworkTypeInfo(paramContext)[0].equals("Wi-Fi");
			else if ( PublicResource.flag_upload_policy == 29 )
				flgPermitSend = true;
			if(flgPermitSend)
			{
				// error reports always go out; other types depend on the batch policy
				if  (paramInterfaceType == JSONUtilities.tkn_error.getKey() ||
						((PublicResource.flag_batch_policy == 11) && (paramInterfaceType == JSONUtilities.tkn_launch.getKey())) ||
						((PublicResource.flag_batch_policy == 12) && (paramInterfaceType == JSONUtilities.tkn_terminate.getKey())) ||
						(PublicResource.flag_batch_policy == 10))
					
					result = true;
				else
					result = false;
			}
			else
				result = false;
		}
		return result;
	}
	
	/**
	 * end_millis is -1 both before the first session and while a session is running, since a
	 * resume sets it to -1, so both cases count as timed out. Example with a 30000 ms timer: 10 s
	 * since the last pause resumes the session; 60 s starts a new one.
	 */
	private boolean IfTimeOutForNewSession(SharedPreferences paramSharedPreferences)
	{
		long localEndMillis = paramSharedPreferences.getLong(JSONUtilities.tkn_end_millis.getKey(), -1L);
		long currentMillis = System.currentTimeMillis();
		if ((currentMillis - localEndMillis) > PublicResource.new_session_timer)
			return true;
		else
			return false;
	}	
}
