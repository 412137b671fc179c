/*
 * Groups three listener interfaces, each receiving one new state value: an inactive state with its
 * bound AccessPoint, a CMCC auto state, or a logined state.
 */
package com.zentezo.g3wlan.client.wifimanager;

public class EwalkStateIntefaces {
    public static interface InactiveStateListener
    {
        public void onNewInactiveState(InactiveStater.InactiveState bstate, AccessPoint bindingAp);
    }
    
    public static interface CmccAutoStateListener
    {
        public void onNewCmccAutoState(CmccAutoStater.CmccAutoState cmccAutoState);
    }
    
    public static interface ActiveStateListener
    {
        public void onNewActiveState(LoginedStater.LoginedState aState);
    }
}
