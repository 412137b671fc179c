/*
 * Shows hotspot search results for a keyword, city and province taken from the launching intent,
 * and lets the user open a hotspot's details or a map of the results. On create, and on each
 * refresh tap, startCheckNetwork checks connectivity. If the network is up, it shows a spinner and
 * starts a SearchHotspotThread, which queries HotspotHelper off the UI thread and posts the result
 * code and list to mHandler. The handler closes the spinner and, on success, computes each
 * hotspot's distance from the current location, sorts by it, and fills both the adapter and the
 * list kept for the map. Cancelling the spinner sets the thread's isCancel flag so a late result
 * is dropped, while mDialogState records which dialog is up.
 */
package com.zentezo.g3wlan.client.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotHelper;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotLocationManager;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotNetworkState;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotPojo;
import com.zentezo.g3wlan.client.ui.adapter.HotspotListViewAdapter;
import com.zentezo.g3wlan.client.ui.component.DialogManager;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 热点搜索结果界面
 */
public class HotspotSearchResultActivity extends AbstractActivity implements
		View.OnClickListener {

	/**
	 * Handler定义: 处理热点搜索结果
	 */
	protected static final int MSG_SEARCH_HOTSPOT = 0;
	private AlertDialog mAlertDialog = null; // 多次按钮，只有一个弹出框对象
	private ProgressDialog mProgressDialog = null; // 一般显示数据时才进行弹出

	// 列表
	private ListView mHotspotListview = null;
	private HotspotListViewAdapter mHotspotAdapter = null;
	private Handler mHandler;
	private String city;
	private String province;
	private String key;
	/**
	 * Replaced on each search; the spinner's cancel and back handlers read this field only when
	 * pressed, so they flag the thread started most recently.
	 */
	private SearchHotspotThread mSearchHotspotThread = null;
	// 对话框状态值
	private static final byte IDEL_DIALOG = 0x0;
	private static final byte LOCATIONING = 0x01;
	private static final byte SEARCHING = 0x02;
	/**
	 * Shared by the spinner and the alert dialog: values 0 to 2 are spinner states and 3 to 8
	 * alert kinds, so the two sets never collide in this one field.
	 */
	private byte mDialogState = IDEL_DIALOG;
	// 对话框类型值
	private static final byte DIALOG_SEARCH_ERROR = 0x03;
	private static final byte DIALOG_NEEDLOGIN = 0x04;
	private static final byte DIALOG_GPRS_DO = 0x05;
	private static final byte DIALOG_NETWORK_NO = 0x06;
	private static final byte DIALOG_NETWORK_ERROR = 0x07;
	private static final byte DIALOG_NEED_POSITION = 0x08;

	private HotspotNetworkState mNetworkState;
	/**
	 * Starts empty and is swapped for the thread's result list on a successful search; the map
	 * button sends this list, so it holds the last results the handler accepted.
	 */
	private ArrayList<HotspotPojo> mHotspotList;

	public final static String ACTION_NEED_LOGIN = "ACTION_NEED_LOGIN_HOTSPOT";// 需要登录的处理
	/**
	 * Guards against a double tap opening two map screens; onResume clears it once the user comes
	 * back.
	 */
	private boolean showMapClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotspot_search_result);

		ImageButton locating = (ImageButton) findViewById(R.id.hotspot_btn_refresh);
		EditText keywordEditText = (EditText) findViewById(R.id.hotspot_keyword);
		Button btnShowMap = (Button) findViewById(R.id.btn_show_map);

		locating.setOnClickListener(this);
		keywordEditText.setOnClickListener(this);
		btnShowMap.setOnClickListener(this);
		btnShowMap.setEnabled(false);

		// 获取搜索关键词
		Intent intent = getIntent();
		city = intent.getStringExtra("city");
		province = intent.getStringExtra("province");
		key = intent.getStringExtra("key");
		keywordEditText.setText(key);

		mHotspotAdapter = new HotspotListViewAdapter(this);
		mHotspotAdapter.setShowDistance(true);
		mHotspotListview = (ListView) findViewById(R.id.search_result_list);
		mHotspotListview.setEmptyView(findViewById(R.id.search_result_empty));
		((TextView) findViewById(R.id.search_result_empty)).setText(getString(R.string.listview_empty_search_result));
		mHotspotListview.setAdapter(mHotspotAdapter);
		mHotspotList = new ArrayList<HotspotPojo>();

		// The handler must exist before startCheckNetwork runs, because the search thread is built
		// with mHandler and calls obtainMessage on it; with these two calls swapped the thread
		// would get a null handler.
		initListViewAction();

		initHandler();
		startCheckNetwork();

	}

	/**
	 * Handler
	 */
	@SuppressLint("HandlerLeak")
	private void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Results arriving after the activity has begun finishing are dropped, so no
				// dialog or view of a closing screen is touched.
				if (!isFinishing()) {

					switch (msg.what) {
					case MSG_SEARCH_HOTSPOT: // 查询
						// 106 - 服务器错误
						if (msg.arg1 == HotspotHelper.HOTSPOTLIST_NETWORK_ERROR) {
							// Every handled result code first closes the spinner;
							// showProgressDialog(IDEL_DIALOG) does nothing when none is showing.
							showProgressDialog(IDEL_DIALOG);
							Toast.makeText(mAppContext,
									R.string.pkgList_server_error,
									Toast.LENGTH_SHORT).show();
						}
						// 107 - 无结果
						else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_NODATA) {
							// Clearing the adapter removes the previous search's rows so the empty
							// view shows; mHotspotList keeps its old contents, but the map button
							// is disabled so they cannot be sent.
							showProgressDialog(IDEL_DIALOG);
							// 清空列表
							mHotspotAdapter.clearData();
							mHotspotAdapter.notifyDataSetChanged();
							// 地图按钮不可点
							Button btnShowMap = (Button) findViewById(R.id.btn_show_map);
							btnShowMap.setEnabled(false);
						}
						// 105 - 正常
						else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_OK) {
							showProgressDialog(IDEL_DIALOG);
							@SuppressWarnings("unchecked")
							ArrayList<HotspotPojo> tempList = (ArrayList<HotspotPojo>) msg.obj;
							if (tempList != null) {
								// 首先计算距离，然后根据距离进行排序
								mHotspotList = tempList;
								try {
									// Each hotspot gets a whole-number distance string from the
									// current location, e.g. a computed 1234.9 becomes "1234";
									// with no location fix each entry gets "-1". Note that
									// getLongDistance takes longitude before latitude for both
									// points.
									for (int i = 0; i < mHotspotList.size(); i++) {
										HotspotPojo hotspot = mHotspotList
												.get(i);
										double lat = Double
												.parseDouble(hotspot
														.getLatitude());
										double lon = Double
												.parseDouble(hotspot
														.getLongitude());
										// 获取用户当前位置信息
										android.location.Location mylocation = HotspotLocationManager
												.getInstance().getLocation();
										if (mylocation != null) {
											double mylatitude = mylocation
													.getLatitude();
											double mylongitude = mylocation
													.getLongitude();
											String distance = hotspot
													.getDistince();
											distance = String
													.valueOf((int) CommonUtils
															.getLongDistance(
																	mylongitude,
																	mylatitude,
																	lon,
																	lat));
											hotspot.setDistince(distance);
										} else {
											hotspot.setDistince("-1");// 无法获得手机当前位置
										}
									}
									// Sorting runs only if every coordinate parsed; a bad latitude
									// or longitude throws out of the loop, leaving later entries
									// with their old distance and the list unsorted.
									Collections.sort(mHotspotList,
											new sortByDistance());
								} catch (NumberFormatException e) {
									// 当热点的经纬度有错误时，会出现异常，这里就捕获一下
									logger.i(e.toString());
								}
								// The map button is enabled only for a non-empty list; an OK
								// result with no entries leaves the button as it was.
								if (tempList.size() > 0) {
									Button btnShowMap = (Button) findViewById(R.id.btn_show_map);
									// 有热点时地图按钮可点
									btnShowMap.setEnabled(true);
								}
								mHotspotAdapter.updateData(tempList);
								mHotspotAdapter.notifyDataSetChanged();
							}
						}
						// 108 - 失败
						else if (msg.arg1 == HotspotHelper.HOTSPOTLIST_XML_ERROR) {
							showProgressDialog(IDEL_DIALOG);
							Toast.makeText(mAppContext,
									R.string.pkgList_server_error,
									Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			}
		};
	}

	private static final LogUtils logger = LogUtils
			.getLogger(HotspotSearchResultActivity.class.getSimpleName());

	private void initListViewAction() {
		logger.d("onCreate()----initListViewAction()");
		// 热点列表点击进入详细信息页面
		mHotspotListview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						HotspotPojo hotspot = (HotspotPojo) mHotspotAdapter.getItem(position);
						if (null != hotspot) {
							Intent intent = new Intent(
									HotspotSearchResultActivity.this,
									HotspotDetailActivity.class);
							Bundle bundle = new Bundle();
							// The distance is blanked on the hotspot object itself before it is
							// parcelled, so the detail screen receives no distance; the user's
							// coordinates go separately as myLat and myLon, and only when a
							// location fix exists.
							hotspot.setDistince("");
							bundle.putParcelable("hotspot", hotspot);
							HotspotLocationManager mLocationManager = HotspotLocationManager
									.getInstance();
							if (mLocationManager.getLocation() != null) {
								bundle.putDouble("myLat", mLocationManager
										.getLocation().getLatitude());
								bundle.putDouble("myLon", mLocationManager
										.getLocation().getLongitude());
							}
							intent.putExtras(bundle);
							HotspotSearchResultActivity.this
									.startActivity(intent);

						}
					}

				});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showMapClicked = false;
	}

	/***
	 * 启动查询热点线程，用以查关键字(POI查询)
	 * 
	 * @param key
	 */
	private void startSearchHotSpotThread(String key, String city,
			String province) {
		// The spinner is shown before the thread is created; that is fine because its cancel
		// handlers look up mSearchHotspotThread only when pressed, by which time the new thread is
		// in the field.
		showProgressDialog(SEARCHING);
		mSearchHotspotThread = new SearchHotspotThread(mHandler);
		mSearchHotspotThread.setKeyword(key, city, province);
		mSearchHotspotThread.start();
	}

	/**
	 * 显示等待对话框
	 * 
	 * @param mDialogType
	 *            对话框类型
	 */
	private void showProgressDialog(byte mDialogType) {
		// refresh
		if (mDialogState == SEARCHING && mDialogType == SEARCHING
				&& mProgressDialog != null && mProgressDialog.isShowing()) {
			// If a search spinner is already up, a repeated search just resets its text instead of
			// stacking a second dialog.
			mProgressDialog.setMessage(getResources().getString(
					R.string.searching));
			mDialogState = SEARCHING;
		} else {
			// dismiss
			if (mDialogType == IDEL_DIALOG) {
				// A close request with no spinner showing changes nothing, including mDialogState.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					mDialogState = IDEL_DIALOG;
				}
			} else {
				// Other types build a new spinner whose message and mDialogState follow the type;
				// a value other than LOCATIONING or SEARCHING leaves the message unset and the
				// state unchanged.
				mProgressDialog = new DialogManager.CustomProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				if (mDialogType == LOCATIONING) {
					mProgressDialog.setMessage(getResources().getString(
							R.string.locationing));
					mDialogState = LOCATIONING;
				} else if (mDialogType == SEARCHING) {
					mProgressDialog.setMessage(getResources().getString(
							R.string.searching));
					mDialogState = SEARCHING;
				}
				mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Setting isCancel stops run from posting its result, so a search
								// that finishes after cancelling leaves the list untouched; the
								// network query already running is not interrupted.
								mSearchHotspotThread.isCancel = true;
								if (mDialogState == LOCATIONING) {

								} else if (mDialogState == SEARCHING) {
									mSearchHotspotThread.isCancel = true;
								}
								mDialogState = IDEL_DIALOG;
							}
						});
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();
							// 取消后不再向界面发送搜索结果
							mSearchHotspotThread.isCancel = true;
							if (mDialogState == LOCATIONING) {

							} else if (mDialogState == SEARCHING) {
								mSearchHotspotThread.isCancel = true;
							}
							mDialogState = IDEL_DIALOG;
						}
						// Returning false lets the dialog's default back-key handling still run
						// after this listener.
						return false;
					}
				});
				// Only the cancel button or the back key close the spinner, and both set the
				// cancel flag and reset mDialogState.
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}
		}
	}

	/**
	 * 显示对话框
	 * 
	 * @param mDialogType
	 *            对话框类型
	 */
	private void showAlertDialog(final byte mDialogType) {
		// remove last dialog
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			// A showing alert is dismissed before the new one is built.
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
		// set dialog
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(R.string.menu_query_hotspot);

		// 1.未登陆提示
		if (mDialogType == DIALOG_NEEDLOGIN) {
			mDialogState = DIALOG_NEEDLOGIN;
			mAlertDialog.setMessage(getResources().getString(R.string.needlogin));
			mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.login),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(ACTION_NEED_LOGIN, null,
									HotspotSearchResultActivity.this,
									MainActivity.class);
							// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the
							// front, closing activities above it, and delivers the
							// ACTION_NEED_LOGIN intent to that instance rather than creating
							// another; this screen then finishes itself.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							HotspotSearchResultActivity.this.startActivity(intent);
							HotspotSearchResultActivity.this.finish();
						}
					});
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		// 2.GPRS数据业务
		else if (mDialogType == DIALOG_GPRS_DO) {
			mDialogState = DIALOG_GPRS_DO;
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.logout_dialog, null);
			// This kind uses a custom layout, and its message goes into that layout's text view
			// instead of through setMessage.
			mAlertDialog.setView(layout);
			TextView msgView = (TextView) layout.findViewById(R.id.textView1);
			msgView.setText(R.string.gprs_do);
			// The continue button's listener does nothing itself; the platform dismisses an
			// AlertDialog after any of its buttons is clicked.
			mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.go_on),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		// 3.无网络
		else if (mDialogType == DIALOG_NETWORK_NO) {
			mDialogState = DIALOG_NETWORK_NO;
			mAlertDialog.setMessage(getResources().getString(
					R.string.network_no));
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDialogState = IDEL_DIALOG;
						}
					});
		}
		// 4.网络错误
		else if (mDialogType == DIALOG_NETWORK_ERROR) {
			mDialogState = DIALOG_NETWORK_ERROR;
			mAlertDialog.setMessage(getResources().getString(
					R.string.network_error));
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDialogState = IDEL_DIALOG;
						}
					});
		}
		// 5.查询错误
		else if (mDialogType == DIALOG_SEARCH_ERROR) {
			mDialogState = DIALOG_SEARCH_ERROR;
			mAlertDialog.setMessage(getResources().getString(
					R.string.search_error));
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDialogState = IDEL_DIALOG;
						}
					});
		}
		// 6.需要定位
		else if (mDialogType == DIALOG_NEED_POSITION) {
			mDialogState = DIALOG_SEARCH_ERROR;
			mAlertDialog.setMessage(getResources().getString(
					R.string.need_position));
			mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mDialogState = IDEL_DIALOG;
						}
					});
			mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}

		// As with the spinner, returning false keeps the platform's back handling after the
		// dismiss.
		mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					if (mDialogType == DIALOG_NETWORK_ERROR
							|| mDialogType == DIALOG_SEARCH_ERROR) {
					}
				}
				return false;
			}
		});
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 刷新重定位
		case R.id.hotspot_btn_refresh:
			// Refresh repeats the same keyword search with the values read in onCreate, after a
			// fresh network check.
			startCheckNetwork();
			break;
		case R.id.hotspot_keyword:
			// The keyword field is not edited here: tapping it closes this screen and returns to
			// the one that launched it.
			finish();
			break;
		// 地图
		case R.id.btn_show_map:
			if (!showMapClicked) {
				showMapClicked = true;
				Intent intent = new Intent(this, HotspotMapActivity.class);
				// 传递参数，最多传递500个热点
				Bundle bundle = new Bundle();
				// The list is cut in place from the end down to 500 entries, so after a successful
				// sort the farthest hotspots are the ones dropped; e.g. 620 results keep entries 0
				// to 499.
				while (mHotspotList.size() > 500) {
					mHotspotList.remove(mHotspotList.size() - 1);
				}
				bundle.putParcelableArrayList("hotspot", mHotspotList);
				bundle.putBoolean("isSearchResult", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 检查网络状态，网络可用时启动热点搜索
	 */
	private void startCheckNetwork() {
		// When the network is down no search runs and the list keeps its old rows; only the
		// empty-view text and a toast change.
		mNetworkState = HotspotNetworkState.getInstance(mAppContext);
		if (mNetworkState.isNetworkOK()) {
			((TextView)findViewById(R.id.search_result_empty)).setText(getString(R.string.listview_empty_search_result));
			startSearchHotSpotThread(key, city, province);
		}
		else {
			((TextView)findViewById(R.id.search_result_empty)).setText(getString(R.string.listview_empty_1));
			Toast.makeText(this, R.string.hotspot_search_error_notwork,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 根据距离排序的比较器
	 */
	private class sortByDistance implements Comparator<HotspotPojo> {
		@Override
		public int compare(HotspotPojo lhs, HotspotPojo rhs) {
			// Orders hotspots by ascending getDistanceNum.
			return lhs.getDistanceNum() - rhs.getDistanceNum();
		}
	}

	/**
	 * 热点查询线程
	 */
	private class SearchHotspotThread extends Thread {
		Handler mHandler = null;
		HotspotHelper mHotspotHelper;
		ArrayList<HotspotPojo> hotSpotList;
		/**
		 * setKeyword replaces these defaults and must be called before start; null extras from the
		 * intent pass through as null.
		 */
		private String keyword = "";
		private String province = "";
		private String city = "";
		/**
		 * Written by the UI thread from the spinner handlers and read once by run after the query
		 * returns.
		 */
		public boolean isCancel = false;

		public SearchHotspotThread(Handler mHandler) {
			super();
			this.mHandler = mHandler;
			mHotspotHelper = new HotspotHelper(getApplicationContext());
			hotSpotList = new ArrayList<HotspotPojo>();
		}

		public void setKeyword(String keyword, String city, String province) {
			this.keyword = keyword;
			this.province = province;
			this.city = city;
		}

		@Override
		public void run() {
			// The helper fills hotSpotList in place and returns one of the HOTSPOTLIST_ codes,
			// which becomes arg1; the list is sent as obj even on failure, but the handler reads
			// it only for HOTSPOTLIST_OK.
			int resultCode = mHotspotHelper.searchHotspotByKeyword(keyword,
					province, city, hotSpotList);
			Message msg = mHandler.obtainMessage(MSG_SEARCH_HOTSPOT);
			msg.arg1 = resultCode;
			msg.obj = hotSpotList;
			// A result that arrives after cancelling is discarded and the thread simply ends.
			if (!isCancel) {// 若进程被取消，就不向界面发送消息，结束此线程
				mHandler.sendMessage(msg);
			}
		}

		/**
		 * Empties the list in place; since this same object is passed as msg.obj and may become
		 * mHotspotList, clearing it would also empty the list the screen holds.
		 */
		private void clear() {
			if (hotSpotList != null) {
				hotSpotList.clear();
			}
		}

	}
}
