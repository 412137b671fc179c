/*
 * Shows help topics as an expandable list and lets the user follow an account from the about text.
 * Group titles come from one string array and texts from another, paired by index, so each group
 * gets exactly one child. A boolean intent extra opens the last group instead of the first. The
 * child whose text equals the about string is rewritten with the version name and given a
 * clickable span that calls WeiboManager.follow. The result returns through onSuccess or onFail,
 * which dismiss the progress dialog and post to mHandler to show a toast.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.util.CommonUtils;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.weibo.WeiboErrorReason;
import com.zentezo.g3wlan.client.weibo.WeiboManager;
import com.zentezo.g3wlan.client.weibo.WeiboResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends AbstractActivity implements WeiboResultListener {

	private static final LogUtils logger = LogUtils
			.getLogger(HelpActivity.class.getSimpleName());
	/**
	 * Index of the group expanded on open: 0 by default, or the last group when the EXTRA flag is
	 * true.
	 */
	private int currExpandIndex = 0;
	public static final String EXTRA = "extra";
	private static final String TITLE = "TITLE";
	private static final String TEXT = "TEXT";
	/**
	 * Built by assembleData, which must run before the list's setAdapter call.
	 */
	private com.zentezo.g3wlan.client.ui.HelpActivity.CustomExpandaleListAdapter mAdapter;
	private List<Map<String, String>> mGoupData;
	/**
	 * Created in initHandler during onCreate, so it is bound to the thread running onCreate;
	 * onSuccess and onFail post here so the toasts run on that thread.
	 */
	private Handler mHandler;
	private static final int FOLLOW_SUCCESS = 1;
	private static final int FOLLOW_FAIL = 2;
	private WeiboManager mWeiboUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// init views
		ExpandableListView expandListView = (ExpandableListView) findViewById(R.id.expandableListView1);
		expandListView.setChildDivider(getResources().getDrawable(
				R.drawable.login_divider));
		// init data
		assembleData();
		// Relies on assembleData having set both mAdapter and mGoupData.
		expandListView.setAdapter(mAdapter);
		// init expand status
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// mGoupData has one entry per help type, so with 5 types a true extra gives index 4; a
			// missing extra reads as false and gives 0.
			currExpandIndex = bundle.getBoolean(HelpActivity.EXTRA) ? mGoupData
					.size() - 1 : 0;
		}
		// Group 0 is already at the top, so scrolling is only needed for a later group.
		if (0 != currExpandIndex)
			expandListView.setSelection(currExpandIndex);
		expandListView.expandGroup(currExpandIndex);
		// A cache colour hint of 0 (transparent) lets the list's background show while it scrolls.
		expandListView.setCacheColorHint(0);
		// set expand icon background position
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// Places the expand indicator near the right edge; at density 2.0 on a 720 px wide screen
		// the bounds are 660 to 690.
		int marginLeft = (int) (30 * metrics.density);
		int marginRight = (int) (15 * metrics.density);
		expandListView.setIndicatorBounds(width - marginLeft, width
				- marginRight);
		initHandler();
		// 创建Weibo工具管理类
		mWeiboUtils = new WeiboManager(this);
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!isFinishing()) {
					switch (msg.what) {
					case FOLLOW_SUCCESS:
						Toast.makeText(mAppContext,
								R.string.weibo_follow_success,
								Toast.LENGTH_SHORT).show();
						break;
					case FOLLOW_FAIL:
						logger.i("follow fail,error code is:" + msg.arg1);
						// An arg1 of -1 gets the generic failure text; any other code is looked
						// up, and if the lookup throws, the generic text is used instead.
						if (msg.arg1 == -1) {
							Toast.makeText(mAppContext,
									R.string.WEIBO_ERROR_FOLLOW_FAIL,
									Toast.LENGTH_SHORT).show();
						} else {
							try {
								Toast.makeText(
										mAppContext,
										WeiboErrorReason
												.getWeiboErrMsg(msg.arg1),
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								Toast.makeText(mAppContext,
										R.string.WEIBO_ERROR_FOLLOW_FAIL,
										Toast.LENGTH_SHORT).show();
							}

						}
						break;
					default:
						break;
					}
				}

			}
		};
	}

	/**
	 * Builds group and child maps keyed by TITLE and TEXT, then installs a binder that takes over
	 * rendering of the about child.
	 */
	private void assembleData() {
		String[] types = getResources().getStringArray(R.array.help_type_list);
		String[] texts = getResources().getStringArray(R.array.help_text_list);
		mGoupData = new ArrayList<Map<String, String>>();
		List<Map<String, String>> goupData = mGoupData;
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
		for (int i = 0; i < types.length; i++) {
			Map<String, String> curGroupMap = new HashMap<String, String>();
			goupData.add(curGroupMap);
			curGroupMap.put(TITLE, types[i]);
		}
		// Each text becomes a one-element child list, so text i is the only child of group i.
		for (int i = 0; i < texts.length; i++) {
			Map<String, String> curChildMap = new HashMap<String, String>();
			curChildMap.put(TEXT, texts[i]);
			List<Map<String, String>> tempList = new ArrayList<Map<String, String>>();
			tempList.add(curChildMap);
			childData.add(tempList);
		}
		mAdapter = new CustomExpandaleListAdapter(this, goupData,
				R.layout.expandable_list_group_item,
				new String[] { TITLE },
				new int[] { R.id.textView1 }, childData,
				R.layout.expandable_list_child_item, new String[] { TEXT },
				new int[] { R.id.textView1 });
		// Runs before default binding for every child; it hides textView2 each time and returns
		// true only for the about text, so every other child falls through to bindView.
		mAdapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean bindViewData(View view, Map<String, ?> data) {
				boolean flag = false;
				String text = (String) data.get(TEXT);
				TextView txtView1 = (TextView) view
						.findViewById(R.id.textView1);
				TextView txtView2 = (TextView) view
						.findViewById(R.id.textView2);
				txtView2.setVisibility(View.GONE);
				if (text.equals(getString(R.string.about_g3wlan))) {
					String version = CommonUtils.getVersionName(mAppContext);
					// Substitutes the app version for the "$version" marker in the about string;
					// an empty version name leaves nothing in its place.
					text = getText(R.string.about_g3wlan).toString().replace(
							"$version", version.equals("") ? "" : version);
					Spanned sp = Html.fromHtml(text);
					SpannableString ss = new SpannableString(sp);
					// The span covers the three characters just before the last one; for parsed
					// text of length 50, start is 46 and end is 49, covering indices 46 to 48.
					int end = sp.length() - 1;
					int start = end - 3;
					ss.setSpan(new ClickableSpan() {

						@Override
						public void onClick(View arg0) {
							mWeiboUtils.follow(HelpActivity.this);
						}
						
					}, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					txtView1.setText(ss);
					// Without LinkMovementMethod the TextView would not deliver touches to the
					// ClickableSpan.
					txtView1.setMovementMethod(LinkMovementMethod.getInstance());
					flag = true;
				}
				return flag;
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the manager can complete an authorization it started before the
		// follow.
		mWeiboUtils.authorizeCallBack(requestCode, resultCode, data);
		logger.i("onActivityResult");
	}

	/**
	 * SimpleExpandableListAdapter whose getChildView lets an external ViewBinder bind a child
	 * first. It keeps its own reference to the child data, and its fallback always binds TEXT to
	 * textView1 whatever from/to arrays were passed to the constructor.
	 */
	static class CustomExpandaleListAdapter extends SimpleExpandableListAdapter {
		// ~ Instance fields
		// ----------------------------------------------------------------------------

		private ViewBinder mViewBinder;
		// from --->to map
		private int[] mChildTo = new int[] { R.id.textView1 };
		private String[] mChildFrom = new String[] { TEXT };
		// child data source
		private List<? extends List<? extends Map<String, ?>>> mChildData;

		// ~ Constructors
		// -----------------------------------------------------------------------------

		public CustomExpandaleListAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, int collapsedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, int lastChildLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
					groupFrom, groupTo, childData, childLayout, lastChildLayout,
					childFrom, childTo);
			mChildData = childData;
		}

		public CustomExpandaleListAdapter(Context context,
				List<? extends Map<String, ?>> groupData,
				int expandedGroupLayout, int collapsedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
					groupFrom, groupTo, childData, childLayout, childFrom,
					childTo);
			mChildData = childData;
		}

		public CustomExpandaleListAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int groupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, groupLayout, groupFrom, groupTo,
					childData, childLayout, childFrom, childTo);
			mChildData = childData;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				// newChildView inflates the child layout, or the last-child layout when one was
				// given and this is the last child.
				v = newChildView(isLastChild, parent);
			} else {
				v = convertView;
			}

			final Map<String, ?> data = mChildData.get(groupPosition).get(
					childPosition);

			if (mViewBinder != null) {
				// A true result means the binder has fully bound the view, so default binding is
				// skipped.
				boolean result = mViewBinder.bindViewData(v, data);
				if (result) {
					return v;
				}
			}
			bindView(v, mChildData.get(groupPosition).get(childPosition),
					mChildFrom, mChildTo);
			return v;
		}

		private void bindView(View view, Map<String, ?> data, String[] from,
				int[] to) {
			int len = to.length;

			for (int i = 0; i < len; i++) {
				final TextView v = (TextView) view.findViewById(to[i]);
				if (v != null) {
					// Values are parsed as HTML, so help texts may contain markup.
					v.setText(Html.fromHtml((String)data.get(from[i])));
				}
			}
		}

		/**
		 * 外部设定VIEWBINDER
		 * 
		 * @param viewBinder
		 */
		public void setViewBinder(ViewBinder viewBinder) {
			this.mViewBinder = viewBinder;
		}

	}

	// 外部设定VIEW
	public interface ViewBinder {
		/**
		 * Returns true when it has bound the view itself; false lets the adapter apply its default
		 * binding.
		 */
		boolean bindViewData(View view, Map<String, ?> data);
	}

	@Override
	public void onSuccess(String weiboInfo) {
		mDialogManager.disMissSimpleProgressDialog();
		// Posting through mHandler makes the success toast run on the handler's thread.
		mHandler.sendEmptyMessage(FOLLOW_SUCCESS);
	}

	@Override
	public void onFail(String errorMsg, int errorCode) {
		mDialogManager.disMissSimpleProgressDialog();
		Message msg = new Message();
		msg.what = FOLLOW_FAIL;
		// The error code rides in arg1 and is interpreted by the FOLLOW_FAIL branch.
		msg.arg1 = errorCode;
		mHandler.sendMessage(msg);
	}

}
