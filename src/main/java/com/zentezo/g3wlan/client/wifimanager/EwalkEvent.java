package com.zentezo.g3wlan.client.wifimanager;

/**
 * Events between the eWalk state machines. Ordinals follow declaration order, so reordering
 * changes them.
 */
public enum EwalkEvent {
    /**The Event caused by scanning.
     * Means wifi is turned on.*/
    WLAN_ENABLED_EVENT,
    /**The Event caused by scanning.
     * Means wifi is turned off.*/
    WLAN_DISABLED_EVENT,
    /**The Event caused by scanning.
     * Means wifi is turning on.*/
    WLAN_ENABLING_EVENT,
    /**The Event caused by scanning.
     * Means wifi is turning off.*/
    WLAN_DISABLING_EVENT,
    /**The Event caused by scanning*/
    WLAN_UNKNOWN_EVENT,
    /**The Event caused by Scanning. Means wifi state is scanning*/
    SCANNING_EVENT,
    /** The event caused by manual scanning*/
    SCAN_MANUAL_EVENT,
    /** The event caused by WifiStater. 
     * Detect eWalk from ap list*/
    EWALK_UNDISCOVERED_EVENT,
    /** The event caused by WifiStater. Detect eWalk from ap list*/
    EWALK_DISCOVERED_EVENT,
    /** The event caused by network state changed.
     * The State of Wifi is connected.And  the connected ssid is in eWalk list*/
    EWALK_CONNECTED_EVENT,
    /**
     * Network state change while the IP address is being obtained.
     */
    EWALK_OBTAINING_IP_EVENT,
    /** The event caused by network state changed.
     * The State of Wifi is disconnected.And bound ap is in eWalk list*/
    EWALK_DISCONNECTED_EVENT,
    /** The event caused by network state changed.
     * The State of wifi is suspended.And bound ap is in eWalk list*/
    EWALK_SUSPEND_EVENT,
    EWALK_BEYOND_RANGE_EVENT,
    /**The IP is not obtained  and bound ap is in eWalk list*/
    EWALK_FAILED_EVENT,
    /**
     * Follows EWALK_FAILED_EVENT once the failure is confirmed.
     */
    EWALK_FAIL_CONFIRMED_EVENT,
    /**when wifi state is connected and matched ap not in eWalk AP List or login confirmed, send this msg*/
    NON_EWALK_CONNECTED_EVENT,
    /**while ewalk auto loginned, and then connect internet successfully*/
    CONNECTIVITY_AVAILABLE_EVENT,
    /** while ewalk auto loginned, and then connect internet failed three times */
    CONNECTIVITY_UNAVAILABLE_EVENT,
    /*invoke when login successed by EwalkLogin module*/
    LOGIN_SUCCEEDED_EVENT,
    /** Invoke when last state is Login Canceling or Logined, and then login failed*/
    LOGIN_FAILED_EVENT,
    LOGOUT_FAILED_EVENT,
    LOGOUT_SUCCEEDED_EVENT,
    RELOGIN_CANCELLED_EVENT,
    WAITING_EWALK_EVENT,
    SCREEN_ON_EVENT,
    SCREEN_OFF_EVENT,
    LOGIN_EVENT,
    LOGIN_CANCELING_EVENT,  
    LOGIN_CANCEL_SUCCEEDED_EVENT,
    LOGIN_FAILED_CONFIRMED_EVENT,
    
}
