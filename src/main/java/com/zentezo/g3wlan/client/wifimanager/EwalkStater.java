/*
 * A lazily created singleton holding one EwalkState, which starts at INACTIVE. The on* methods
 * overwrite it without checking the previous value, and the is* methods test it; isLogined means
 * OPEN_EWALK_ACTIVE. free drops the instance, so the next getStater starts again from INACTIVE.
 */
package com.zentezo.g3wlan.client.wifimanager;

import com.zentezo.g3wlan.client.util.LogUtils;

public class EwalkStater
{
    public static final LogUtils logger = LogUtils.getLogger(EwalkStater.class.getSimpleName());
    
    public enum EwalkState
    {
        /** 初始状态, 未发现EWALK可用 */
        INACTIVE,
        /** EWALK开放网络已激活, 连接/登录/验证全部正常 */
        OPEN_EWALK_ACTIVE,
        /** EWALK自动认证已激活, 认证正常 */
        EWALK_AUTO_ACTIVE
    }
    
    private static EwalkStater mInstance;
    
    private EwalkState mEwalkState;
    
    private EwalkStater()
    {
    	mEwalkState = EwalkState.INACTIVE;
    }
    
    public static EwalkStater getStater()
    {
        if(mInstance == null)
        {
        	mInstance = new EwalkStater();
        }
        return mInstance;
    }
    
    public void onInactiveState()
    {
    	mEwalkState = EwalkState.INACTIVE;
    }
    
    public void onConnState()
    {
    	mEwalkState = EwalkState.OPEN_EWALK_ACTIVE;
    }
    
    public void onEwalkAutoActiveState()
    {
    	// The only transition that is logged, and it is logged at error level.
    	logger.e("set state : " + EwalkState.EWALK_AUTO_ACTIVE);
        mEwalkState = EwalkState.EWALK_AUTO_ACTIVE;
    }
    
    public EwalkState getState()
    {
        return mEwalkState;
    }
    
    public boolean isInactive()
    {
        return mEwalkState == EwalkState.INACTIVE;
    }
    
    public boolean isLogined()
    {
        return mEwalkState == EwalkState.OPEN_EWALK_ACTIVE;
    }
    
    public boolean isEwalkAutoActive()
    {
        return mEwalkState == EwalkState.EWALK_AUTO_ACTIVE;
    }
    
    public static void free(){
    	mInstance = null;
    }
}
