/*
 * Shows a searchable list of cities read from the bundled city2.xml asset and returns the tapped
 * city to the caller. onCreate wires up the list, the adapter, the keyword box and a floating
 * overlay TextView. It then calls loadCityListFromFile, which parses the asset on a worker thread
 * into mCityList and hands the list to the adapter on the UI thread. Each keystroke makes
 * onTextChanged build a filtered copy of mCityList for the same adapter. The overlay is added to
 * the window manager in onCreate and must be removed in onDestroy.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.CityItem;
import com.zentezo.g3wlan.client.ui.adapter.HotspotCityListAdapter;
import com.zentezo.g3wlan.client.ui.component.HotspotSideBar;
import com.zentezo.g3wlan.client.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotspotSelectCityActivity extends AbstractActivity implements
		TextWatcher {
	private static final LogUtils logger = LogUtils
			.getLogger(HotspotSelectCityActivity.class.getSimpleName());

	/**
	 * Full parsed list, filled once by parserCityXML2; filtering only builds new lists from it and
	 * never changes it.
	 */
	private ArrayList<CityItem> mCityList;
	private ListView mListView;
	private HotspotSideBar indexBar;
	private HotspotCityListAdapter mAdapter;
	private EditText mEditText;
	private TextView mKeyText;
	private WindowManager mWindowManager;

	private Handler mHandler;

	private static final String CITYLIST_FILE = "city2.xml";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotspot_select_city);

		mCityList = new ArrayList<CityItem>();

		mListView = (ListView) findViewById(R.id.hotspot_city_list);
		indexBar = (HotspotSideBar) findViewById(R.id.sideBar);

		mAdapter = new HotspotCityListAdapter(mAppContext);
		mEditText = (EditText) findViewById(R.id.hotspot_city_keyword);
		mEditText.addTextChangedListener(this);

		// Hides the soft keyboard using the window token of whatever view holds focus when the
		// message is handled. Because it goes through a queued message, the hide runs on the main
		// looper after the focus-change callback has returned.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(HotspotSelectCityActivity.this
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View eview, boolean hasFocus) {
				if (!hasFocus) {
					mHandler.sendEmptyMessage(0);
				}
			}
		});

		mKeyText = new TextView(this);
		mWindowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Wrap-content translucent application window that can take neither focus nor touches, so
		// the overlay label never takes input from the list or the keyword box.
		final LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mKeyText, lp);

		mListView.setAdapter(mAdapter);

		indexBar.setListView(mListView);
		indexBar.setTextView(mKeyText);

		initListViewAction();

		// Called after the adapter is attached, so the update posted back from the worker thread
		// finds a bound adapter.
		loadCityListFromFile();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The overlay was added to the window manager, not to this activity's views, so it has to
		// be removed explicitly or its window would outlive the activity.
		mWindowManager.removeView(mKeyText);
		mKeyText = null;
	}

	private void loadCityListFromFile() {
		// Only the parsing runs off the UI thread; the adapter update is posted back with
		// runOnUiThread. An IOException from opening or closing the asset is logged, and the
		// adapter is then never updated.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					parserCityXML2("");
					runOnUiThread(new Runnable() {
						public void run() {
							mAdapter.updateData(mCityList);
						}
					});
				} catch (IOException e) {
					logger.e(e.getMessage());
				}
			}
		});
		thread.start();
	}

	/**
	 * Expects a root whose element children are provinces (name attribute) and whose element
	 * grandchildren are cities (name, pinyin and pinyinSZM attributes). Whitespace and other
	 * non-element nodes are skipped by the node-type checks, and a missing attribute comes back
	 * from getAttribute as an empty string. Parser errors are printed and swallowed, keeping any
	 * cities added before the failure, while the finally block still closes the stream.
	 */
	private void parserCityXML2(String xmlStr) throws IOException {
		InputStream in = getResources().getAssets().open(CITYLIST_FILE);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			Element root = document.getDocumentElement();
			NodeList provinceNodeList = root.getChildNodes();
			for (int i = 0; i < provinceNodeList.getLength(); i++) {
				Node provinceNode = provinceNodeList.item(i);
				if (provinceNode.getNodeType() == Node.ELEMENT_NODE) {
					String province = ((Element) provinceNode)
							.getAttribute("name");
					NodeList cityNodeList = provinceNode.getChildNodes();
					logger.i("number of citylist = " + cityNodeList.getLength());
					for (int j = 0; j < cityNodeList.getLength(); j++) {
						Node cityNode = cityNodeList.item(j);
						if (cityNode.getNodeType() == Node.ELEMENT_NODE) {
							String cityname = ((Element) cityNode)
									.getAttribute("name");

							String pinyin = ((Element) cityNode)
									.getAttribute("pinyin");
							String pinyinSZM = ((Element) cityNode)
									.getAttribute("pinyinSZM");

							CityItem item = new CityItem();
							item.provinceName = province;
							item.cityName = cityname;
							item.cityNamePinyin = pinyin;
							item.cityNamePinyinSZM = pinyinSZM;

							mCityList.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			in.close();
		}
	}

	public void afterTextChanged(Editable s) {
		// do nothing
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	/**
	 * Matching is by prefix: the typed text is lower-cased and trimmed, and an item is kept if its
	 * name, pinyin or pinyinSZM starts with it. For example " Bei" becomes "bei" and keeps items
	 * whose pinyin begins with "bei". An empty or all-space entry matches every item and restores
	 * the full list.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String key = s.toString().toLowerCase();
		key = key.trim();
		ArrayList<CityItem> cityList = new ArrayList<CityItem>();

		for (int i = 0; i < mCityList.size(); i++) {
			CityItem item = mCityList.get(i);
			if (item.cityName.startsWith(key)
					|| item.cityNamePinyin.startsWith(key)
					|| item.cityNamePinyinSZM.startsWith(key)) {
				cityList.add(item);
			}
		}

		mAdapter.updateData(cityList);
	}

	private void initListViewAction() {
		logger.d("onCreate()----initListViewAction()");
		mListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The chosen city and province go back as "cityname" and "province" extras
						// on the launching intent, with result code RESULT_CANCELED, and the
						// screen closes.
						CityItem item = (CityItem) mAdapter.getItem(position);
						if (item != null) {
							Intent intent = getIntent();
							Bundle bundle = new Bundle();
							bundle.putString("cityname", item.cityName);
							bundle.putString("province", item.provinceName);
							intent.putExtras(bundle);
							setResult(RESULT_CANCELED, intent);
							finish();
						}
					}
				});
	}
}
