/*
 * Checks the rules that the app's content provider keeps for its tables, through the
 * ContentResolver of Robolectric's application. The sort table is replaced whole by a bulk insert
 * and read in a fixed order. The tag table is capped, and one URI reads and deletes its oldest
 * rows. The hotspots table is counted and trimmed, and rows can be marked as uploaded.
 */
package com.zentezo.g3wlan.client.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zentezo.g3wlan.client.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class G3WlanProviderTest {
	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private List<Integer> column(Uri uri, String name) {
		// Every row of the URI in the order the provider returns it, reduced to one int column.
		List<Integer> values = new ArrayList<Integer>();
		Cursor c = resolver.query(uri, null, null, null, null);
		while (c.moveToNext())
			values.add(c.getInt(c.getColumnIndexOrThrow(name)));
		c.close();
		return values;
	}

	private static ContentValues sortRow(int apId, int isCmcc, int signal) {
		ContentValues v = new ContentValues();
		v.put("ap_ID", apId);
		v.put("is_cmcc", isCmcc);
		v.put("signal_level", signal);
		return v;
	}

	@Test
	public void sortTableIsReplacedWholeAndOrderedCmccFirst() {
		// The single insert of ap 9 is gone after the bulk insert, so a bulk insert replaces the
		// table.
		resolver.insert(Constant.SortTable.URI, sortRow(9, 1, 4));
		resolver.bulkInsert(Constant.SortTable.URI,
				new ContentValues[] { sortRow(1, 0, 4), sortRow(2, 1, 1), sortRow(3, 1, 3) });
		// CMCC rows come first, the stronger first: 3 (signal 3) before 2 (signal 1), then the
		// non-CMCC row 1.
		assertEquals(List.of(3, 2, 1), column(Constant.SortTable.URI, "ap_ID"));
	}

	@Test
	public void tagTableKeepsTheNewest200AndHandsOutTheOldest50() {
		for (int i = 1; i <= 201; i++) {
			ContentValues v = new ContentValues();
			v.put("ap_name", "ap" + i);
			v.put("type", i);
			resolver.insert(Constant.TagTable.URI, v);
		}
		List<Integer> types = column(Constant.TagTable.URI, "type");
		// 201 inserts leave 200 rows, and the first row is type 2, so the oldest was dropped.
		assertEquals(200, types.size());
		assertEquals(2, (int) types.get(0));
		List<Integer> oldest = column(Constant.TagTable.URI_TOP_NUM, "type");
		// URI_TOP_NUM hands out the oldest 50, types 2 to 51; deleting through it removes exactly
		// those rows, so 52 becomes the first.
		assertEquals(50, oldest.size());
		assertEquals(51, (int) oldest.get(49));
		resolver.delete(Constant.TagTable.URI_TOP_NUM, null, null);
		assertEquals(52, (int) column(Constant.TagTable.URI, "type").get(0));
	}

	@Test
	public void hotspotsAreCountedMarkedAndTrimmedTo100() {
		for (int i = 1; i <= 103; i++) {
			ContentValues v = new ContentValues();
			v.put("ssid", "ssid" + i);
			resolver.insert(Constant.HotspotsTable.URI, v);
		}
		ContentValues sent = new ContentValues();
		sent.put("uploaded", 1);
		assertEquals(1, resolver.update(Constant.HotspotsTable.URI, sent, "ssid=?", new String[] { "ssid1" }));
		// A delete without a selection trims the table: after 103 inserts, 100 rows remain.
		resolver.delete(Constant.HotspotsTable.URI, null, null);

		Cursor c = resolver.query(Constant.HotspotsTable.COUNT_QUERY_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals(100, c.getInt(0));
		c.close();
		List<Integer> ids = column(Constant.HotspotsTable.URI, "_id");
		// The ids end at 100 and the first row keeps uploaded = 1, so the first 100 rows are kept
		// and the rows above them are removed.
		assertEquals(100, (int) ids.get(ids.size() - 1));
		assertEquals(List.of(1), column(Constant.HotspotsTable.URI, "uploaded").subList(0, 1));
	}
}
