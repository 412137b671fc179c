/*
 * Drives a sliding status bar at the top of a paged screen from the connection state in the shared
 * LoginedStater. onStateChanged reads the current state and login event, sets the bar's text,
 * image and action button to match, and opens the bar, but only while page index 1 is showing.
 * After a login event a Handler message closes the welcome bar three seconds later, or one second
 * after a keepalive event. onPageIdexChanged records the page, closes the bar on page 0 and
 * reopens it for the last state on page 1. showGuideFirstNetBar puts up a message bar the user can
 * close or tap, and the button listeners are supplied from outside.
 */
package com.zentezo.g3wlan.client.ui.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.wifimanager.LoginedStater;

public class ConnTopBar {

    protected static final int PANEL_MENU_ID = 0;

    protected static final int PANEL_LOGIN_ID = 1;

    protected static final int PANEL_WIFI_ID = 2;

    // handler message that closes the logined bar
    private static final int LOGIN_BAR_CLOSE = 0;

    // values returned by LoginedStater.getLoginEvent()
    private static final int LOGINED_EVENT_LOGIN = 1;

    private static final int LOGINED_EVENT_KEEPALIVE = 2;

    private OnCloseListener mColseListener;

    private Handler mHandler;

    private CustomViewGroup mTopBar;

    private ImageView mTitleImage;

    private TextView mTop_bar_text;
    private ImageButton mTopBar_imbClose;

    private Button mTopBar_Btn;
    
    private View mBtnRefreshWifi;
    
    private View mBtnSearchWLAN;

    /**
     * The last state read in onStateChanged; onPageIdexChanged uses it to reopen the right bar,
     * and it stays null until the first state change.
     */
    private LoginedStater.LoginedState mState;

    private String mSsid;
    
    /**
     * True from a login event until the close message is handled; it lets a return to page 1 show
     * the welcome bar again while it is still due.
     */
    private boolean mLoginedTopBarShowing = false;
    
    private LoginedStater mStater;
    
    /**
     * Starts at 1, so state changes open the bar before any page change is reported;
     * onStateChanged and showGuideFirstNetBar open the bar only when this is not 0.
     */
    private int page_index = 1;
    private Context context;
	public ConnTopBar(CustomViewGroup view, Context context) {
		
		this.context = context;
		mTopBar = view;
		mBtnRefreshWifi = (View) view.findViewById(R.id.button_refresh);
	    mBtnSearchWLAN = (View) view.findViewById(R.id.button_search);
	    mBtnSearchWLAN.setBackgroundResource(R.drawable.search_btn_selector);
	    mBtnRefreshWifi.setBackgroundResource(R.drawable.refresh_btn_selector);
	    mBtnRefreshWifi.setVisibility(View.GONE);
	    mBtnSearchWLAN.setVisibility(View.GONE);
	    mTitleImage = (ImageView) view.findViewById(R.id.image_topbar);
	    mTopBar_Btn = (Button) view.findViewById(R.id.button_topbar);
	    mTop_bar_text = (TextView) view.findViewById(R.id.text_topbar);
	    mTopBar_imbClose = (ImageButton)mTopBar.findViewById(R.id.ib_topbar_close);
	    
	    mTitleImage.setEnabled(false);
		// The no-argument Handler binds to the constructing thread's Looper, so the object must be
		// built on a thread that has one, normally the UI thread.
		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				// The state is checked again when the delayed message fires: if the state has
				// changed from LOGINED in the meantime, the bar stays open for the new state and
				// the close listener is not called.
				if (msg.what == LOGIN_BAR_CLOSE) {
					mLoginedTopBarShowing = false;
					if (LoginedStater.getStater().getCurrentState() == LoginedStater.LoginedState.LOGINED) {
						mTopBar.close();
						if (mColseListener != null) {
							mColseListener.onColse();
						}
					}
				}
			}
		};
		
		mStater = LoginedStater.getStater();
	}
	
	public void setOnCloseListner(OnCloseListener listener){
	    this.mColseListener = listener;
	}
	
	
	public void onStateChanged() {

		// Without the stater there is no state to show, and the bar is left unchanged.
		if (mStater == null) return;
		
		mState = mStater.getCurrentState();	
		if(mStater.getActiveAp() != null)
		{
			mSsid = mStater.getActiveAp().ssid;	
		}
		
		switch (mState) {
	    case LOGINED:
	    	
	    	// The login event picks the behavior: a fresh login shows the welcome text and closes
	    	// after 3000 ms, and a keepalive only schedules a close after 1000 ms. Any other value
	    	// leaves the bar as it is apart from hiding the button.
	    	switch (mStater.getLoginEvent()) {
			case LOGINED_EVENT_LOGIN:
				
				mLoginedTopBarShowing = true;
				mTopBar_imbClose.setVisibility(View.GONE);
				mTop_bar_text.setOnClickListener(null);
				mTitleImage.setEnabled(true);
				mTitleImage.setVisibility(View.VISIBLE);
				mTop_bar_text.setText(R.string.ewalk_wlan_welcome);
				
				// Off page 1 neither the bar nor the close timer is started; mLoginedTopBarShowing
				// stays true, so onPageIdexChanged can still show the welcome bar later.
				if (page_index==1) {
				    mTopBar.open();
				    mHandler.sendEmptyMessageDelayed(
				            LOGIN_BAR_CLOSE, 3*1000);
				            
                }
			    
				
				break;
				
			case LOGINED_EVENT_KEEPALIVE:
				mHandler.sendEmptyMessageDelayed(LOGIN_BAR_CLOSE, 1000);
				break;
				
			default:
	    	}
	    	mTopBar_Btn.setVisibility(View.GONE);
	    
	    	break;
	    	
	    case WLAN_DISABLED:
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);
	    	mTitleImage.setVisibility(View.VISIBLE);
	    	mTopBar_Btn.setText(R.string.enable_wlan);
	    	mTopBar_Btn.setVisibility(View.VISIBLE);
	    	mTop_bar_text.setText(R.string.conn_wlan_disabled);
	    	if (page_index == 1) {
	            mTopBar.open();
            }
	    	break;
	    	
	    case SCANNING:
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);
	    	mTitleImage.setVisibility(View.VISIBLE);
	    	
	        mTopBar_Btn.setVisibility(View.GONE);
	        mTop_bar_text.setText(context.getString(R.string.scanning_cmcc));
	        if (page_index == 1) {
	            mTopBar.open();
            }
	        break;
	        
	    case EWALK_OBTAINING_IP:
	    case EWALK_CONNECTED:
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);

	    	mTopBar_Btn.setVisibility(View.GONE);
	    	mTop_bar_text.setText(R.string.ewalk_logining);
	    	if (page_index == 1) {
	            mTopBar.open();
            }
	    	
	    	break;
	    	
	    case EWALK_CONNECTION_FAILED:
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);
	    	mTop_bar_text.setText(R.string.ewalk_busy);
	    	mTopBar_Btn.setVisibility(View.VISIBLE);
	    	if (page_index == 1) {
	    	    mTopBar.open();
            }
	    	
	    	break;
	    case EWALK_UNDISCOVERED:
	        	mTopBar_imbClose.setVisibility(View.GONE);
	          	mTop_bar_text.setOnClickListener(null);
	          	mTitleImage.setEnabled(false);
                mTitleImage.setVisibility(View.VISIBLE);
                
                mTopBar_Btn.setVisibility(View.GONE);
                mTop_bar_text.setText(context.getString(R.string.beyond_ewalk_range, mStater.getLoginedSsid()));
                if (page_index == 1) {
                    mTopBar.open();
                }
	            
	            break;
	    case EWALK_DISCONNECTED:
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);
	    	mTitleImage.setVisibility(View.VISIBLE);
	    	mTop_bar_text.setText(R.string.conn_ewalk_disconnected);
	    	mTopBar_Btn.setText(R.string.reconnect_to_cmcc_network);
	    	mTopBar_Btn.setVisibility(View.VISIBLE);
	    	
	    	if (page_index == 1) {
	    	    mTopBar.open();
            }
	    	
	    	break;
	
	    case NONEWALK_CONNECTED:
	    	
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);
	    	mTitleImage.setVisibility(View.VISIBLE);
	    	
	    	mTopBar_Btn.setText(R.string.reconnect_to_cmcc_network);
	    	mTopBar_Btn.setVisibility(View.VISIBLE);
	    	
	    	// Uses the active access point's SSID, shortened by getValidSsid, in the "connected to
	    	// another network" message.
	    	String ssid = getValidSsid(mStater.getActiveAp().ssid);
	    
	    	mTop_bar_text.setText(context.getString(
	    			R.string.conn_non_ewalk_connected, ssid));	    	
	    	if (page_index == 1) {
	            mTopBar.open();
            }
	    	
	    	break;
	    	
	    case RECOVERING:
	    	mTopBar_imbClose.setVisibility(View.GONE);
	    	mTop_bar_text.setOnClickListener(null);
	    	mTitleImage.setEnabled(false);
	    	
	    	mTopBar_Btn.setVisibility(View.GONE);
	    	mTop_bar_text.setText(R.string.network_recovering);
	    	
	    	if (page_index == 1) {
	    	    mTopBar.open();
            }
	    	break;
	        
	    default:
	      
	    }

	}

	/**
	 * Null becomes an empty string. Names longer than 10 characters keep their first 9 characters
	 * plus "...", so a 12-character SSID shows as 9 characters and "..."; names of 10 or fewer are
	 * unchanged.
	 */
	private String getValidSsid(String ssid){
		
		if (ssid == null) {
			
			ssid = "";
		} else if (ssid.length() > 10) {
			
			ssid = ssid.substring(0, 9) + "...";
		}
		return ssid;
	}
	
	public void onPageIdexChanged(int index) {

		//判断当前页面
		page_index = index;
		// Page 0 always hides the bar; only page 1 reopens it, and other indexes just record the
		// page.
		if (index == 0) {
			mTopBar.close();


		} else if (index == 1 && mState != null) {
			
			switch (mState) {
			case LOGINED:
				int event = mStater.getLoginEvent();
				if (event == LOGINED_EVENT_LOGIN) {
					// Reopens the welcome bar only if its close message has not fired yet.
					if (mLoginedTopBarShowing) {
						mTopBar.open();
						// The hasMessages check stops a second close timer from being queued while
						// one is already pending.
						if (!mHandler.hasMessages(LOGIN_BAR_CLOSE)) {
							mHandler.sendEmptyMessageDelayed(LOGIN_BAR_CLOSE, 3*1000);
						}
					}
				} else if (event == LOGINED_EVENT_KEEPALIVE) {
					// For keepalive the bar is not reopened; only a close is scheduled, here 3000
					// ms instead of the 1000 ms used in onStateChanged.
					if (!mHandler.hasMessages(LOGIN_BAR_CLOSE)) {
						mHandler.sendEmptyMessageDelayed(LOGIN_BAR_CLOSE, 3 * 1000);
					}
				}
				break;

			case WLAN_DISABLED:
			case SCANNING:
			case EWALK_OBTAINING_IP:
			case EWALK_CONNECTED:
			case EWALK_CONNECTION_FAILED:
		    case EWALK_UNDISCOVERED:
			case EWALK_DISCONNECTED:
			case NONEWALK_CONNECTED:
			case RECOVERING:
				mTopBar.open();
				break;

			default:
				break;
			}
		}
	}

	public void showGuideFirstNetBar(final CharSequence text,
			final View.OnClickListener closeBtnclicked,
			final View.OnClickListener textClicked) {
		// Page 0 keeps the bar closed, so the guide message is dropped there rather than shown.
		if (page_index == 0) {
			return;
		}
		mTitleImage.setVisibility(View.GONE);
		mTopBar_Btn.setVisibility(View.GONE);
		
		mBtnRefreshWifi.setVisibility(View.GONE);
	    mBtnSearchWLAN.setVisibility(View.GONE);
	    
		mTopBar_imbClose.setVisibility(View.VISIBLE);
		// Both this close button and the text click below close the bar. The outside callback runs
		// after closing here, but before closing in the text handler.
		mTopBar_imbClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTopBar.close();
				if (closeBtnclicked != null) {
					closeBtnclicked.onClick(v);
				}
			}
		});
		
		// This text listener stays on mTop_bar_text until the next onStateChanged branch, each of
		// which sets the text's listener back to null.
		mTop_bar_text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (textClicked != null) {
					textClicked.onClick(v);
				}
				mTopBar.close();
				
			}
		});
		
		mTop_bar_text.setText(text);
		
		mTopBar.open();

	
	}
	
	public void close()
	{
		mTopBar.close();
	}
	
	public void setBtnListener(View.OnClickListener listner){
		
		mTopBar_Btn.setOnClickListener(listner);
	}
	
	public void setRefreshBtnListener(View.OnClickListener listner){
	    
	    mBtnRefreshWifi.setOnClickListener(listner);
	}
	
    public void setSearchBtnListener(View.OnClickListener listner){
        
        mBtnSearchWLAN.setOnClickListener(listner);
    }
	
	public void setOnFirstlayoutFinishedListener(CustomViewFlipper.OnFirstLayoutFinishedListener listener){
		
		mTopBar.setOnFirstlayoutFinishedListener(listener);
	}
	
	public void setTopBarBtnVisibility(int visibility){
		
		mTopBar_Btn.setVisibility(visibility);
	}
	
	public interface OnCloseListener{
	    public void onColse();
	}
	
}
