/*
 * Lists recommended apps from three parallel string-array resources and opens the tapped app's
 * link. bindAdpter builds one row per app name and pairs it with the icon at the same index. The
 * click handler uses that same index into the link array, so all three arrays must stay in the
 * same order.
 */
package com.zentezo.g3wlan.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zentezo.g3wlan.client.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendActivity extends AbstractActivity {
    private ListView mListView;
    private BaseAdapter mAdapter;
    private String[] mAppLinkList;
    private static final String NAME = "name";
    private static final String ICON = "icon";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend);
        mListView = (ListView) findViewById(R.id.listView1);
        mListView.setDivider(getResources().getDrawable(R.drawable.login_divider));

        bindAdpter();

        mAppLinkList = getResources().getStringArray(R.array.recommend_app_link_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows beyond the end of the link array do nothing. Other links open with
                // ACTION_VIEW, so whichever installed app handles that URI takes over.
                if (position < mAppLinkList.length) {
                    Uri uri = Uri.parse(mAppLinkList[position]);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
    }

    void bindAdpter() {
        List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
        String[] appNames = getResources().getStringArray(R.array.recommend_app_name_list);
        String[] appIcons = getResources().getStringArray(R.array.recommend_app_icon_list);

        for (int i = 0; i < appNames.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put(NAME, appNames[i]);

            // Icon entries are drawable resource names resolved to ids; an unknown name resolves
            // to 0. The id is stored as a string, which SimpleAdapter parses back into a resource
            // id for the ImageView. The icon array must be at least as long as the name array.
            item.put(ICON, String.valueOf(getResources().getIdentifier(appIcons[i], "drawable",
                    getPackageName())));
            datas.add(item);
        }
        mAdapter = new SimpleAdapter(this, datas, R.layout.recommend_list_item,
                new String[] {
                        NAME, ICON
                }, new int[] {
                        R.id.textView1, R.id.imageViewAppIcon
                });
        mListView.setAdapter(mAdapter);
    }
}
