/*
 * Keeps one JSON cache file per app in private internal storage, named by a fixed prefix plus the
 * package name, so "com.example.app" maps to "ueprob_file_cache_com.example.app"; the write and
 * delete methods both use that name.
 */
package cmcc.ueprob.agent;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class Util_FileCache {
	private static final String PREFIX_FILE_CACHE = "ueprob_file_cache_";
	
	/**
	 * 获取缓存文件文件名
	 * 规则：缓存文件文件名=前缀+包名
	 * 
	 * @param context
	 * 			上下文
	 * @return
	 * 			缓存文件文件名
	 */
	public static String GetCacheFileName(Context context){
		String packageName = context.getPackageName();
		return PREFIX_FILE_CACHE + packageName;
	}
	
	/**
	 * 数据写入缓存文件
	 * 
	 * @param context
	 * 			上下文
	 * @param jsonBody
	 * 			JSONObject类型的数据
	 */
	public static void Write2CacheFile(Context context, JSONObject jsonBody){
		String cacheFileName = GetCacheFileName(context);
		FileOutputStream fout;
		try {
			// MODE_PRIVATE replaces any existing file, so each call overwrites the earlier JSON
			// instead of appending to it. Open or write failures are dropped silently.
			fout = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
			byte[] bytes = jsonBody.toString().getBytes();
			fout.write(bytes);
			fout.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * 删除缓存文件
	 * 
	 * @param context
	 * 			上下文
	 */
	public static void DelCacheFile(Context context){
		context.deleteFile(GetCacheFileName(context));
	}
}
