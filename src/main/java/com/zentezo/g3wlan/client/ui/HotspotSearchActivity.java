/*
 * Lets the user pick a city and enter a keyword, then opens HotspotSearchResultActivity with city,
 * province and key extras. City and province come from HotspotLocationManager in onCreate, from
 * saved preferences in onResume, or from HotspotSelectCityActivity's result, and are written back
 * to preferences. Past keywords live in the private file history.dat as '#'-joined text, newest
 * first, at most five. onResume loads them into historyData, onTextChanged filters them by prefix
 * through updateData, and startSearchHotspot writes the new keyword to the front before launching
 * the search.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.g3wlan.client.R;
import com.zentezo.g3wlan.client.hotspotsearch.AddressInfo;
import com.zentezo.g3wlan.client.hotspotsearch.HotspotLocationManager;
import com.zentezo.g3wlan.client.ui.adapter.HotspotSearchHistoryAdapter;
import com.zentezo.g3wlan.client.util.LogUtils;
import com.zentezo.g3wlan.client.util.PreferencesUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

/**
 * 热点搜索
 * 
 * 
 */
public class HotspotSearchActivity extends AbstractActivity implements View.OnClickListener,
		TextWatcher {

	private static final LogUtils logger = LogUtils.getLogger(HotspotSearchActivity.class
			.getSimpleName());

	private String city = "";
	private String province = "";

	private HotspotSearchHistoryAdapter mAdapter;
	private ListView mHistoryList;

	private static final String FILE_NAME = "history.dat";
	/**
	 * Entries read by getData. It is null when the file is missing or unreadable, which leaves the
	 * history list unset and makes prefix filtering return nothing.
	 */
	private String historyData[];

	private EditText editTextKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.hotspot_search);
		ImageButton selectCityBtn = (ImageButton) findViewById(R.id.SelectCity);
		ImageButton searchBtn = (ImageButton) findViewById(R.id.search);
		TextView cityNameView = (TextView) findViewById(R.id.cityname);
		cityNameView.setOnClickListener(this);
		searchBtn.setEnabled(false);
		selectCityBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		mHistoryList = (ListView) findViewById(R.id.hotspot_search_history);

		editTextKeyword = (EditText) findViewById(R.id.editText_keyword);
		editTextKeyword.addTextChangedListener(this);
		// Starts a search on the keyboard's search action or on Enter key release. Returning true
		// consumes every editor action, including ones that trigger nothing.
		editTextKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
								.getAction() == KeyEvent.ACTION_UP)) {
					startSearchHotspot();
				}
				return true;
			}
		});
		mAdapter = new HotspotSearchHistoryAdapter(mAppContext);
		// Tapping a history entry searches it directly, skipping the city check and leaving its
		// place in the history file unchanged.
		mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String keyword = (String) mAdapter.getItem(position);
				editTextKeyword.setText(keyword);

				Intent intent0 = new Intent(HotspotSearchActivity.this,
						HotspotSearchResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("city", city);
				bundle.putString("province", province);
				bundle.putString("key", keyword);
				intent0.putExtras(bundle);
				HotspotSearchActivity.this.startActivity(intent0);
			}
		});
		HotspotLocationManager locationManager = HotspotLocationManager.getInstance();
		AddressInfo curAddress = locationManager.getAddress();
		// Only a location with both city and province non-empty sets the selection here; otherwise
		// onResume falls back to the saved preferences.
		if (curAddress != null && curAddress.city != null && curAddress.city.length() > 0
				&& curAddress.province != null && curAddress.province.length() > 0) {
			city = curAddress.city;
			province = curAddress.province;
			PreferencesUtils.setPreference(mAppContext, "city", city);
			PreferencesUtils.setPreference(mAppContext, "province", province);
			cityNameView.setText(city);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (city.length() == 0) {
			city = PreferencesUtils.getStringPreference(mAppContext, "city", "");
		}
		if (province.length() == 0) {
			province = PreferencesUtils.getStringPreference(mAppContext, "province", "");
		}
		if (city.length() > 0 && province.length() > 0) {
			TextView textCityname = (TextView) findViewById(R.id.cityname);
			textCityname.setText(city);
		}
		historyData = getData();

		// Moves the cursor to the end of any existing text, then makes the search button state and
		// the filtered history match that text.
		String keyword = editTextKeyword.getEditableText().toString();
		editTextKeyword.setSelection(keyword.length());
		keyword = keyword.trim();

		if (historyData != null) {
			mAdapter.updateData(historyData);
			mHistoryList.setAdapter(mAdapter);
			ImageButton searchBtn = (ImageButton) findViewById(R.id.search);
			if (keyword == null || keyword.length() == 0) {
				searchBtn.setEnabled(false);
			} else {
				searchBtn.setEnabled(true);
				String[] selectedData = updateData(keyword);
				if (selectedData != null) {
					mAdapter.updateData(selectedData);
					mHistoryList.setAdapter(mAdapter);
				}
			}
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferencesUtils.setPreference(mAppContext, "city", city);
		PreferencesUtils.setPreference(mAppContext, "province", province);
	}

	/**
	 * Reads the whole file at once, with a buffer sized by available(), and splits it on '#'. Any
	 * exception, including the file not existing before the first search, yields null. An empty
	 * file yields a single empty entry.
	 */
	private String[] getData() {
		String[] str = null;
		try {
			FileInputStream fin = openFileInput(FILE_NAME);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
			str = res.split("#");
		} catch (Exception e) {

		}
		return str;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.SelectCity || v.getId() == R.id.cityname) {
			Intent hotspotSelectCityActivity = new Intent(this, HotspotSelectCityActivity.class);
			startActivityForResult(hotspotSelectCityActivity, 0);
		} else if (v.getId() == R.id.search) {
			startSearchHotspot();
		}
	}

	/**
	 * Rewrites the history with the keyword first, then older entries that differ from it,
	 * stopping at five in total. With history a,b,c,d,e and keyword c, number reaches 5 after e
	 * and the file becomes c#a#b#d#e; keyword f gives f#a#b#c#d. Errors are swallowed silently.
	 */
	private void saveKeywordToFile(String keyword) {
		try {
			FileOutputStream fout = openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			OutputStreamWriter outWriter = new OutputStreamWriter(fout);
			outWriter.write(keyword);
			int number = 1;
			if (historyData != null) {
				for (int i = 0; i < historyData.length; i++) {
					if (historyData[i].compareTo(keyword) != 0) {
						outWriter.write("#" + historyData[i]);
						number++;
					}
					if (number >= 5) {
						break;
					}
				}
			}
			outWriter.flush();
			outWriter.close();
			fout.close();
		} catch (Exception e) {

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts only the city picker's reply (request 0) with result code 0 and data carrying
		// cityname and province extras.
		if (requestCode == 0 && resultCode == 0) {
			if (data != null) {
				city = data.getStringExtra("cityname");
				province = data.getStringExtra("province");
				TextView textCityname = (TextView) findViewById(R.id.cityname);
				textCityname.setText(city);
				PreferencesUtils.setPreference(mAppContext, "city", city);
				PreferencesUtils.setPreference(mAppContext, "province", province);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Trims before checking, so whitespace-only input keeps the search button disabled and
		// updateData treats it as empty, showing the full history.
		String keyword = s.toString();
		keyword = keyword.trim();
		ImageButton searchBtn = (ImageButton) findViewById(R.id.search);
		if (keyword == null || keyword.length() == 0) {
			searchBtn.setEnabled(false);
		} else {
			searchBtn.setEnabled(true);
		}
		String[] selectedData = updateData(keyword);
		if (selectedData != null && selectedData.length > 0) {
			mAdapter.updateData(selectedData);
			mHistoryList.setAdapter(mAdapter);
		} else {
			// Reached when there is no history or no entry matches the prefix, and empties the
			// list.
			mAdapter.clearData();
		}
	}

	/**
	 * Returns the full history for an empty keyword and null when there is no history. Otherwise
	 * it returns the entries that start with the keyword, in stored order; for example, "ca" over
	 * cafe,bar,cat gives cafe,cat. Matching is case-sensitive.
	 */
	private String[] updateData(String keyword) {
		if (keyword == null || keyword.length() == 0) {
			return historyData;
		}
		if (historyData == null || historyData.length == 0)
			return null;
		logger.i(keyword);
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < historyData.length; i++) {
			if (historyData[i].startsWith(keyword)) {
				result.add(historyData[i]);
				logger.i(historyData[i]);
			}
		}
		String res[] = new String[result.size()];
		for (int i = 0; i < result.size(); i++) {
			res[i] = result.get(i);
		}
		return res;
	}

	/**
	 * 启动热点搜索
	 */
	private void startSearchHotspot() {
		// Requires a chosen city and a non-blank keyword, and shows a toast for whichever is
		// missing. Only a valid search is saved to history before the result screen opens.
		if (city.length() == 0) {
			String tip = getString(R.string.selectCityNotice);
			Toast.makeText(HotspotSearchActivity.this, tip, Toast.LENGTH_SHORT).show();
		} else {
			String keyword = editTextKeyword.getEditableText().toString();
			keyword = keyword.trim();
			if (keyword == null || keyword.length() == 0) {
				Toast.makeText(HotspotSearchActivity.this, R.string.notice_input_keyword,
						Toast.LENGTH_SHORT).show();
			} else {
				saveKeywordToFile(keyword);

				Intent intent0 = new Intent(this, HotspotSearchResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("city", city);
				bundle.putString("province", province);
				bundle.putString("key", keyword);
				intent0.putExtras(bundle);
				HotspotSearchActivity.this.startActivity(intent0);
			}
		}
	}

}
