package com.zentezo.g3wlan.client.util;

import android.annotation.SuppressLint;
import android.net.TrafficStats;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Limited support for monitoring network statistics/usage. On OSs prior to
 * Android 2.2 the values are read from /proc/self/net/dev.
 * 
 */
@SuppressLint("NewApi")
public class TrafficStatsUtils {
	public static final LogUtils logger = LogUtils.getLogger(TrafficStatsUtils.class.getSimpleName());

	/** Value tracked by this API is unsupported / unknown. */
    public static final int UNSUPPORTED = -1;

    private static final int OS_SDK = android.os.Build.VERSION.SDK_INT;
    
    private static final int VERSION_CODES_FROYO = 8;
    private static final String GPRSLINE = "rmnet0";
	private static final String WIFILINE = "wlan0";
	private static String traffic[][] = {{"0","0"},{"0","0"}};
	private static final String DEV_FILE = "/proc/self/net/dev";
	private static File srcfile;
	private static void setTraffic(int i,String rec,String trans){
		if(i<=1){
			traffic[i][0] = rec;
			traffic[i][1] = trans;
		}
	}
	private synchronized static  void setTraffic(){

		if(srcfile == null){
			srcfile = new File(DEV_FILE);
		}
		FileReader rReader = null;
			BufferedReader bufReader = null;
			try {
				rReader = new FileReader(srcfile);
				bufReader = new BufferedReader(rReader, 128);
				String curString = null;
				while((curString = bufReader.readLine()) != null){
					curString = curString.trim(); // 去头空格
					// 准备处理此行.
					String[] segStr = curString.split(":");
					if(curString.startsWith(GPRSLINE) ){
						String value = segStr[1].trim();
						String [] tempArray = value.split("\\t+|\\s+");
						if(tempArray.length > 8){
							setTraffic(0, tempArray[0], tempArray[8]);
						}
					}else if(curString.startsWith(WIFILINE)){
						String value = segStr[1].trim();
						String [] tempArray = value.split("\\t+|\\s+");
						if(tempArray.length > 8){
							setTraffic(1, tempArray[0], tempArray[8]);
						}
					}
				}
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			}finally{
				if(rReader != null){
					try {
						rReader.close();
					} catch (IOException e) {
					}
				}
				if(bufReader != null){
					try {
						bufReader.close();
					} catch (IOException e) {
					}
				}
			}
	}

	
    /**
     * Return number of bytes transmitted on wifi since device boot
     * or {@link #UNSUPPORTED} when unavailable.
     */
    public static long getWifiTxBytes(){
    	long total = getTotalTxBytes();
    	long mobile = getMobileTxBytes();
    	if(total!=UNSUPPORTED && mobile !=UNSUPPORTED){
    		return total - mobile;
    	}
    	return UNSUPPORTED;
    }
    
    /**
     * Return number of bytes receive on wifi since device boot
     * or {@link #UNSUPPORTED} when unavailable.
     */
    public static long getWifiRxBytes(){
    	long total = getTotalRxBytes();
    	long mobile = getMobileRxBytes();
    	if(total!=UNSUPPORTED && mobile !=UNSUPPORTED){
    		return total - mobile;
    	}
    	return UNSUPPORTED;
    }
    
    /**
     * Return number of bytes transmitted on mobile data since device boot
     * or {@link #UNSUPPORTED} when unavailable.
     */
    public static long getMobileTxBytes(){
    	long value=UNSUPPORTED;
    	if(OS_SDK >= VERSION_CODES_FROYO ){
    		value = TrafficStats.getMobileTxBytes();
    	}else{
    		setTraffic();
    		try{
    			value = Long.parseLong(traffic[0][1]);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return value;
    }
    
    
    /**
     * Return number of bytes received on mobile data since device boot
     * or {@link #UNSUPPORTED} when unavailable.
     */
    public static long getMobileRxBytes(){
    	long value=UNSUPPORTED;
    	if(OS_SDK >= VERSION_CODES_FROYO ){
    		value = TrafficStats.getMobileRxBytes();
    		
    	}else{
    		setTraffic();
    		try{
    			value = Long.parseLong(traffic[0][0]);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return value;
    }
    
    /**
     * Return number of bytes transmitted since device boot excluding
     * on loopback interfaces. Statistics are aggregated over all
     * interfaces.
     * @return number of bytes, or {@link #UNSUPPORTED} when unavailable.
     */
    public static long getTotalTxBytes() {
    	long value=UNSUPPORTED;
    	if(OS_SDK >= VERSION_CODES_FROYO ){
    		value = TrafficStats.getTotalTxBytes();
    	}else{
    		setTraffic();
    		try{
    			value = Long.parseLong(traffic[0][1])+Long.parseLong(traffic[1][1]);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	return value;
    }
    
    /**
     * Return number of bytes received since device boot excluding
     * on loopback interfaces. Statistics are aggregated over all
     * interfaces.
     * @return number of bytes, or {@link #UNSUPPORTED} when unavailable.
     */
    public static long getTotalRxBytes() {
    	long value=UNSUPPORTED;
    	if(OS_SDK >= VERSION_CODES_FROYO ){
    		value = TrafficStats.getTotalRxBytes();
    	}else{
    		setTraffic();
    		try{
    			value = Long.parseLong(traffic[1][0])+Long.parseLong(traffic[0][0]);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	
    	return value;
    }

}
