/*
 * Gathers the SDK's settings into static maps and exposes them through static getters.
 * rebuildInstance runs four steps in order: manifest meta-data goes into minfData, the saved
 * private copy is merged into cfgData, the bundled assets config.xml is parsed while no update
 * time is stored, and a background refresh is started when judgeUpdate allows it. parseResponseXML
 * flattens a config XML into key/value pairs, saves them through AndroidUtils and replaces the
 * contents of cfgData. The getters read cfgData on each call and write any non-empty value into
 * the matching public static default. The XML parser keeps its working state in static fields that
 * all calls share.
 */
package com.cmcc.mandroid.handle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cmcc.mandroid.TObject;
import com.cmcc.mandroid.thread.CfgUpdateThread;
import com.cmcc.mandroid.tool.AndroidUtils;
import com.cmcc.mandroid.tool.TLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 功能描述：根据配置文件获取各项参数信息、优先获取本地，再获取线上的config文件 
 */
public class ConfigHandle extends TObject
{
	// 配置信息相关，这几个配置保存在manifest的meta-data中
	public static final String KEY_MANA_APPKEY = "MANA_APPKEY";

	// 软件版本
	public static final String KEY_MANA_APPV = "MANA_APPV";

	// 分发渠道
	public static final String KEY_MANA_CHANNEL = "MANA_CHANNEL";

	/**
	 * Behavior.initself copies this into every record, and it is returned without the isRequired
	 * check.
	 */
	public static final String SDKVS = "V1.0";// SDK版本 v1.0。

	/** 在本地加载配置的文件名称 */
	private static final String LocalCfgName = "config.xml";

	/**
	 * Set by each rebuildInstance; the static loaders and parseResponseXML use whichever context
	 * was stored last.
	 */
	private static Context context = null;

	/** ConfigHandle单例 */
	private static ConfigHandle instance = null;

	public static final String SDCARD_DIR = "MMaCache/";// 存放无法发送数据的 SD 卡目录

	// 解析配置XML时使用的
	private static String key = null, value = null;
	/**
	 * Flags of the current argument element, saved under key + "isRequired" and key + "urlEncode";
	 * for key IMEI with isRequired "true" the entry is IMEIisRequired=true.
	 */
	private static String isRequired = null;
	private static String urlEncode = null;

	public static int MAX_ELE_IN_QUEUE = 100;// 默认值为 100
	/**
	 * Replaced by getMAX_LENGTH whenever cfgData holds a non-empty "length".
	 */
	public static int MAX_LENGTH = 10;// 默认值为 10,获取xml中的值

	// 需要实时读写的配置信息放在cfgData中，这个变量是线程安全的
	public static Map<String, String> cfgData = new ConcurrentHashMap<String, String>();

	// 存放从 manifest 的 meta-data 获取的数据
	public static Map<String, String> minfData = new ConcurrentHashMap<String, String>();

	/**
	 * Default signing key; getSIGN overwrites it with a non-empty paramKey, and the new value
	 * stays even if paramKey is later removed.
	 */
	public static String SIGN = "QWERTY";// 签名的key

	public static int net_check_per_time = 60;// 网络检查周期（秒），60S

	/**
	 * Replaced by getFailDataPerTime from "queueExpirationSecs"; 3600 seconds is one hour.
	 */
	public static int faildata_send_per_time = 3600; // 失败数据重发周期(秒),1H

	/** 获取在config.xml中设置的MAX_LENGTH 的值，如果不存在，则返回默认值10 */
	public static int getMAX_LENGTH()
	{
		// A non-numeric value such as "10s" makes Integer.parseInt throw NumberFormatException,
		// and the static keeps the last parsed number, so a key removed later still returns that
		// number rather than 10.
		if (cfgData != null)
		{
			String length = cfgData.get("length");
			if (length != null && !length.equals(""))
				MAX_LENGTH = Integer.parseInt(length);
		}
		return MAX_LENGTH;
	}

	// 签名key，取配置中的 paramKey，没有则用默认值
	public static String getSIGN()
	{
		if (cfgData != null)
		{
			String publicKey = cfgData.get("paramKey");
			if (publicKey != null && !publicKey.equals(""))
				SIGN = publicKey;
		}
		return SIGN;
	}

	/**
	 * Seconds between resends of failed data, read on each call from queueExpirationSecs in the
	 * same way as getMAX_LENGTH.
	 */
	public static int getFailDataPerTime()
	{
		if (cfgData != null)
		{
			String check_per_time = cfgData.get("queueExpirationSecs");
			if (check_per_time != null && !check_per_time.equals(""))
				faildata_send_per_time = Integer.parseInt(check_per_time);
		}
		return faildata_send_per_time;
	}

	/** 单例方法 */
	public static ConfigHandle getInstance(Context context, String configUrl)
	{
		// Lazily created; once an instance exists, the context and configUrl passed in are
		// ignored, so only getInstanceForceReNew reloads.
		if (instance == null)
			instance = new ConfigHandle(context, configUrl);
		return instance;
	}

	public static ConfigHandle getInstanceForceReNew(Context context,
			String configUrl)
	{
		// The constructor already runs rebuildInstance, so a first call loads the config only
		// once.
		if (instance == null)
			instance = getInstance(context, configUrl);
		else
			// force reload config-data.
			instance.rebuildInstance(context, configUrl);
		return instance;
	}

	/**
	 * Handed to CfgUpdateThread when an online refresh is started.
	 */
	private String configUrl = null;

	/** 放私有函数，不允许外部调用 */
	private ConfigHandle(Context ctx, String cfgUrl)
	{
		rebuildInstance(ctx, cfgUrl);
	}

	/** 重建实例，适用于配置内容改变的重新装载 */
	protected void rebuildInstance(Context ctx, String cfgUrl)
	{
		context = ctx;
		configUrl = cfgUrl;
		// An exception in any step is logged and the later steps are skipped; for example, a
		// NameNotFoundException from the manifest step skips the private, local and online loads.
		try
		{
			// 获取 manifest 中的配置信息
			loadCfgInManifest();

			// Merges without clearing, so keys loaded earlier stay in cfgData until
			// parseResponseXML replaces the whole map.
			loadCfgInPrivate();

			// 当首次运行的时候，从assets 目录下获取 config.xml 数据作为更新本地缓存的来源。
			if (judgeFirstComing())
				loadCfgInLocal();

			// 当配置的更新时间晚于指定更新时间的时候，才从服务器上取数据。
			if (judgeUpdate(context))
				startGetCfgOnline();// 启动线程来获取新的config文件
		}
		catch (Throwable x)
		{
			TLog.log("ConfigHandle load config failed...", x);
		}
	}

	/** 判断是否第一次启动（从未更新过配置） */
	private boolean judgeFirstComing()
	{
		// An update time of 0 means no update time has been recorded.
		return AndroidUtils.readUpdateTime(context) == 0;
	}

	/**
	 * 加载本地assets下的config.xml文件中的配置参数
	 */
	private static void loadCfgInLocal()
	{

		// The same check is repeated here, so the bundled file is parsed only while no update time
		// is stored.
		if (AndroidUtils.readUpdateTime(context) == 0)
			try
			{
				// open throws IOException when the asset is absent; it is caught below and cfgData
				// stays unchanged.
				InputStream inStream = context.getResources().getAssets()
						.open(LocalCfgName);
				if (inStream != null)
					parseResponseXML(inStream);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				TLog.log("XML\u89e3\u6790\u5f02\u5e38", e);
			}
	}

	/** 解析传回来的 XML文件，保存到私有配置并更新cfgData */
	public static void parseResponseXML(InputStream inStream)
			throws XmlPullParserException, IOException
	{

		// Never changes, so every pass of the loop advances with parse.next().
		boolean isParse = true;

		// Clears the static leftovers of the previous call so its last pair is not written into
		// this call's map.
		key = null;
		value = null;
		isRequired = null;
		urlEncode = null;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

		XmlPullParser parse = factory.newPullParser();

		parse.setInput(inStream, "UTF-8");

		int eventType = parse.getEventType();// 获得事件类型

		Map<String, String> maps = new HashMap<String, String>();

		// nextText leaves the parser on the element's END_TAG, so the next call to next moves on
		// to the following sibling.
		while (XmlPullParser.END_DOCUMENT != eventType)
		{
			// 获得操作标签的名字
			String nodeName = parse.getName();

			// 得到节点目前解析的是具体的哪一个节点
			switch (eventType)
			{

				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:

					// 通过这个方法得到当前操作节点的名字
					if ("length".equals(nodeName))
					{

						// Top-level settings (length, queueExpirationSecs, timeout, paramKey) are
						// stored under their own tag name; for example, <length>20</length> gives
						// length=20.
						key = nodeName;

						value = parse.nextText();

					}

					if ("queueExpirationSecs".equals(nodeName))
					{

						key = nodeName;

						value = parse.nextText();

					}

					if ("timeout".equals(nodeName))
					{

						key = nodeName;

						value = parse.nextText();

					}

					if ("paramKey".equals(nodeName))
					{

						key = nodeName;

						value = parse.nextText();

					}

					// A new argument clears the fields so that one argument's key is never paired
					// with the previous argument's value.
					boolean isArgument = "argument".equals(nodeName);

					if (isArgument)
					{
						key = null;
						value = null;
						isRequired = null;
						urlEncode = null;
					}

					if ("key".equals(nodeName))
					{

						key = parse.nextText();

					}

					if ("value".equals(nodeName))
					{

						value = parse.nextText();

					}

					if ("isRequired".equals(nodeName))
					{

						isRequired = parse.nextText();

					}

					if ("urlEncode".equals(nodeName))
					{

						urlEncode = parse.nextText();

					}

					// key, value and the flags are static; they are reset at the start of each
					// call and at each argument tag.
					if (key != null && value != null)
					{

						// This is checked after every start tag, so
						// <argument><key>IMEI</key><value>1</value><isRequired>true</isRequired></argument>
						// puts IMEI=1 at the value tag, then puts it again together with
						// IMEIisRequired=true; a repeated key keeps the last value.
						maps.put(key, value);

						if (isRequired != null)
							maps.put(key + "isRequired", isRequired);

						if (urlEncode != null)
							maps.put(key + "urlEncode", urlEncode);

					}
					break;
				case XmlPullParser.END_TAG:

					break;
			}
			// 如果 isParse 为true的话，就读取下一个要解析的标签

			if (isParse)
				eventType = parse.next();

		}

		// An empty result leaves both the stored config and cfgData as they were; otherwise the
		// old private copy is cleared first, so no key from the old copy survives.
		if (maps.size() > 0)
		{

			AndroidUtils.cleanCfgData(context);

			// 将解析出来的data map保存到私有目录下面

			AndroidUtils.saveCfgData(context, maps);

			if (cfgData != null)
			{

				cfgData.clear();

				cfgData.putAll(maps);

				// 把本次的XML信息更新到Map中，不需要再从缓存中读取

			}
		}

	}

	// 启动第一次初始化时候，判断是否执行更新 根据不同的网络状态是否需要 需要更新则返回true
	private static boolean judgeUpdate(Context context)
	{
		// With WIFI and a last update 25h ago, 90,000,000 > 86,400,000 and the result is true;
		// with 3G and 48h, 172,800,000 is not > 259,200,000 and the result is false; any usable
		// network with no recorded update gives true; "null" or "NULL" always gives false.
		boolean flag = false;
		String netInfo = AndroidUtils.getNettype(context);
		long lastUpdateTime = AndroidUtils.readUpdateTime(context);

		// 判断网络是否可用，如果可用,限制更新时间周期：不要频繁时间更新
		if (netInfo != null && !netInfo.equalsIgnoreCase("null")
				&& !netInfo.equals("NULL"))
		{

			// wifi状态下，24小时更新一次configXML
			if ((netInfo.equals("WIFI") && lastUpdateTime != 0
					&& System.currentTimeMillis() - lastUpdateTime > 86400000)
					||
					// 移动网络状态下，72小时更新一次configXML
					((netInfo.equals("2G") || netInfo.equals("3G") || netInfo
							.equals("4G"))
							&& lastUpdateTime != 0 && System
							.currentTimeMillis()
							- lastUpdateTime > 1000 * 60 * 60 * 72)
					||
					// 网络开启状态下，configXML从来没有被更新过
					(netInfo != null && lastUpdateTime == 0))
			{
				flag = true;
			}
		}
		return flag;
	}

	// 如果需要从线上配置文件获取配置文件，则启动线程来获取

	private void startGetCfgOnline()
	{

		// Each call starts a new Thread around the Runnable that CfgUpdateThread.getInstance
		// returns, passing this singleton to it.
		new Thread(CfgUpdateThread.getInstance(context, configUrl, instance))
				.start();

	}

	/**
	 * Network labels that match the strings judgeUpdate compares; it is an inner class, so the
	 * constants are read as ConfigHandle.Net.NET_WIFI and so on.
	 */
	public class Net
	{

		public static final String NET_WIFI = "WIFI";

		public static final String NET_2G = "2G";

		public static final String NET_3G = "3G";

		public static final String NET_4G = "4G";

		public static final String NET_NULL = "NULL";

		public static final String NET_UNKNOWN = "UNKNOWN";

		public static final String NET_ALL = "ALL";

		public static final String NET_PER_TIME = "PER_TIME";

		public static final String NET_PER_COUNT = "PER_COUNT";

		private Net()
		{
		}

	}

	/** 加载“配置文件”中的内容 私有数据，保存在SharedPreferences中 */

	public void loadCfgInPrivate()
	{
		Map<String, String> cfgFromPriv = AndroidUtils.readCfgData(context);

		if (cfgFromPriv == null || cfgFromPriv.equals("")
				|| cfgFromPriv.equals("{}") || cfgFromPriv.equals("null"))
		{

			TLog.log("private log load empty...");
		}
		else
		{
			// Values are trimmed and null values are dropped before the merge; for example, "
			// abc\n" is stored as "abc".
			Map<String, String> privateCfg = new ConcurrentHashMap<String, String>();
			// 使用trim来去除value两端的无效字符（空格、换行、回车等）
			for (String k : cfgFromPriv.keySet())

			{
				String v = cfgFromPriv.get(k);

				if (v != null)
				{
					v = v.trim();
					privateCfg.put(k, v);
				}
			}

			// Keys missing from the stored copy keep whatever cfgData already held.
			cfgData.putAll(privateCfg); // 放入缓存
		}
	}


	// 加载版本与渠道信息，来自manifest的meta-data，并更新到minfData中
	public void loadCfgInManifest() throws PackageManager.NameNotFoundException
	{
		// getApplicationInfo may throw NameNotFoundException; it is declared and reaches the catch
		// in rebuildInstance.
		String packageName = context.getPackageName();

		// 1 获取manifest中的配置信息
		ApplicationInfo infos = null;
		infos = context.getPackageManager().getApplicationInfo(packageName,
				PackageManager.GET_META_DATA);
		if (infos.metaData == null)
		{
			TLog.log("infos.metaData == null\uff0c\u672a\u8bfb\u53d6\u5230\u4efb\u4f55\u914d\u7f6e\u9879");
		}
		else
		{
			Map<String, String> localCfg = new ConcurrentHashMap<String, String>();

			// 设置软件版本，如果没有获取到，则赋“unknown”
			String appv = getValFromCfg(infos, KEY_MANA_APPV, TYPE_STRING);
			// A missing value, or one that is blank after trimming such as "  ", becomes
			// "unknown".
			if (appv == null || appv.trim().length() < 1)
				appv = "unknown";

			localCfg.put(KEY_MANA_APPV, appv.trim());

			// 分发渠道，如果没有指定，则赋值“unknown”
			String channel = getValFromCfg(infos, KEY_MANA_CHANNEL, TYPE_STRING);
			if (channel == null || channel.trim().length() < 1)
				channel = "unknown";

			localCfg.put(KEY_MANA_CHANNEL, channel.trim());
			minfData.putAll(localCfg);

		}
	}

	/**
	 * Type codes for getValFromCfg; the numeric codes round-trip the text through parsing, so
	 * TYPE_FLOAT turns "2" into "2.0", and a failed parse returns null.
	 */
	private static final int TYPE_INT = 0x01;

	private static final int TYPE_FLOAT = 0x02;

	private static final int TYPE_LONG = 0x03;

	private static final int TYPE_STRING = 0x04;

	/**
	 * Called only after metaData was checked for null; meta-data values can be numbers or
	 * booleans, so they are turned into text with toString and then trimmed.
	 */
	private String getValFromCfg(ApplicationInfo info, String name, int type)
	{
		String ret = null;
		Object objv = info.metaData.get(name);

		if (objv != null)
		{
			String strval = objv.toString().trim();

			switch (type)
			{
				case TYPE_INT:
					try
					{
						int i = Integer.parseInt(strval);
						ret = String.valueOf(i);
					}
					catch (Throwable x)
					{
					}
					break;

				case TYPE_FLOAT:
					try
					{
						float j = Float.parseFloat(strval);
						ret = String.valueOf(j);
					}
					catch (Throwable x)
					{
					}
					break;
				case TYPE_LONG:
					try
					{
						long k = Long.parseLong(strval);
						ret = String.valueOf(k);
					}
					catch (Throwable x)
					{
					}
					break;

				case TYPE_STRING:
					ret = strval;
					break;

				default:
					ret = null;
					break;
			}
		}

		return ret;
	}
}
