/*
 * Exposes the DatabaseHelper tables to other components as a content provider keyed by URI path.
 * The static matcher turns each path into a code, and query, insert, bulkInsert, delete, update
 * and getType switch on that code to pick a table and a behavior. One writable database is opened
 * in onCreate and shared by every call. Some paths add rules beyond plain table access: a tag
 * insert removes the oldest row once the count exceeds 200, bulkInsert replaces the whole sort
 * table, and delete on hotspots trims that table to 100 rows instead of applying the selection.
 */
package com.zentezo.g3wlan.client.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;

import com.zentezo.g3wlan.client.util.LogUtils;

/**
 * G3WAN client data provider.
 */
public class G3WlanProvider extends ContentProvider {
	private static final LogUtils logger = LogUtils.getLogger(G3WlanProvider.class.getSimpleName());
	/**
	 * These are the match codes returned by sUriMatcher. preference is mapped, but query, insert,
	 * delete and update have no case for it, and getType reports it as a single item.
	 */
	private static final int preference = 1;
	private static final int sort = 2;
	private static final int tags = 3;
	private static final int tags_top_n = 4;
	private static final int newFeature = 5;

	private static final int hotspot = 6;

	private static final int hotspot_count = 7;

	private static final int TOP_MAX_TAG_COUNT = 50;

	private static final int MAX_TAG_COUNT = 200;

	private static final String G3WLAN_PERMISSION = "com.zentezo.g3wlan.client.provider.access";

	// MIME types of the provider's data
	static final String CONTENT_TYPE = "vnd.android.cursor.dir/ewalk";

	static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/ewalk";

	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// map each path to a match code used by query/insert/delete/update
		sUriMatcher.addURI("com.zentezo.g3wlan.client", "preference", preference);
		sUriMatcher.addURI("com.zentezo.g3wlan.client", "tag", tags);
		sUriMatcher.addURI("com.zentezo.g3wlan.client", "topn", tags_top_n);
		sUriMatcher.addURI("com.zentezo.g3wlan.client", "sort", sort);
		sUriMatcher.addURI("com.zentezo.g3wlan.client", "new_feature", newFeature);

		sUriMatcher.addURI("com.zentezo.g3wlan.client", "hotspots", hotspot);
		sUriMatcher.addURI("com.zentezo.g3wlan.client", "hotspots_count", hotspot_count);
	}

	private DatabaseHelper mOpenHelper;
	private SQLiteDatabase mSQLiteDB;
	private final int MAX_HOTSPOTS_ROWS = 100;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());

		// The database is opened once here and kept for the provider's lifetime, and every other
		// method uses this handle.
		mSQLiteDB = mOpenHelper.getWritableDatabase();
		return true;
	}

	/*
	 * 根据相应的uri来判断需要query那个DB表格 并查询数据库表并返回cursor
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unmatched URIs fall to default and return null rather than throwing.
		Cursor ret = null;

		switch (sUriMatcher.match(url)) {
		case sort:

			// sortOrder is ignored here. Rows are ordered by is_cmcc, cached, signal_level and
			// is_opend, each descending.
			ret = mSQLiteDB.query("sort", projection, selection, selectionArgs, null, null,
					"is_cmcc desc,cached desc,signal_level desc,is_opend desc");

			break;
		case tags_top_n:
			// Ignores projection, selection and sortOrder, and returns the 50 tag rows with the
			// smallest _id; with contiguous ids that is _id 1 to 50.
			StringBuffer strSql = new StringBuffer();
			strSql.append(" select * from tag order by _id");
			strSql.append(" ASC limit 0,50");

			ret = mSQLiteDB.rawQuery(strSql.toString(), null);
			logger.d("excute query : " + strSql.toString());
			break;

		case tags:
			ret = mSQLiteDB.query("tag", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case newFeature:
			ret = mSQLiteDB.query("new_feature", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case hotspot:
			ret = mSQLiteDB.query("hotspots", projection, selection, selectionArgs, null, null, sortOrder);
			break;

		case hotspot_count:
			// query the records count for 'hotspots' database table
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("hotspots");
			qb.setStrict(true);
			ret = qb.query(mSQLiteDB, new String[] { "count(*)" }, selection, selectionArgs, null, null, null);
			break;

		default:
			break;

		}

		return ret;
	}

	@Override
	public String getType(Uri uri) {
		// tags_top_n and hotspot_count are not listed, so getType throws for them just as it does
		// for unknown paths.
		switch (sUriMatcher.match(uri)) {
		case sort:
		case tags:
		case newFeature:
		case hotspot:
			return CONTENT_TYPE;

		case preference:
			return CONTENT_ITEM_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// Only the sort path is handled. The table is emptied and refilled with the non-null
		// values in one transaction, and if an exception escapes, endTransaction rolls back the
		// delete too.
		switch (sUriMatcher.match(uri)) {
		case sort:
			mSQLiteDB.beginTransaction();
			try {
				// code to clear database

				mSQLiteDB.delete("sort", null, null);
				for (ContentValues _value : values) {
					if (_value != null) {
						mSQLiteDB.insert("sort", null, _value);
					}
				}
				mSQLiteDB.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mSQLiteDB.endTransaction();
			}

			break;

		default:
			break;
		}

		// Returns the array length whatever the path, and whatever number of rows was actually
		// written.
		return values.length;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// _id stays -1 for paths not handled below, so the returned URI then ends in -1. A null
		// values argument returns null before any matching.
		long _id = -1;
		if (values != null) {
			logger.d("insert a Tag_" + uri.getPath() + ": " + values.toString());
			switch (sUriMatcher.match(uri)) {
			case sort:
				_id = mSQLiteDB.insert("sort", null, values);
				break;

			case tags:
				// 如果入库必须保证 标签数<200个，否则就删除_id 最小的一个

				mSQLiteDB.beginTransaction();
				try {
					_id = mSQLiteDB.insert("tag", null, values);

					// Counts rows by querying the whole table. When the new row pushes the count
					// past MAX_TAG_COUNT, for example to 201, the single row with the lowest _id
					// is deleted, bringing the count back to 200.
					Cursor _ret = mSQLiteDB.query("tag", null, null, null, null, null, null);

					if (_ret != null) {
						logger.d("Current tag count is " + _ret.getCount());

						if (_ret.getCount() > MAX_TAG_COUNT) {
							String strSQL = " delete from tag where _id = (select MIN(_id ) from tag)";

							mSQLiteDB.execSQL(strSQL);
						}

						_ret.close();
						_ret = null;
					}

					mSQLiteDB.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mSQLiteDB.endTransaction();
				}

				break;
			case hotspot:
				mSQLiteDB.beginTransaction();
				try {
					_id = mSQLiteDB.insert("hotspots", null, values);
					mSQLiteDB.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mSQLiteDB.endTransaction();
				}
				break;
			default:

			}

			return ContentUris.withAppendedId(uri, _id);
		}

		return null;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// rows stays -1 for unmatched paths and for the tags_top_n and hotspot paths, which run
		// SQL whose affected count isn't read.
		int rows = -1;
		switch (sUriMatcher.match(uri)) {
		case sort:
			rows = mSQLiteDB.delete("sort", selection, selectionArgs);
			break;
		case tags:
			rows = mSQLiteDB.delete("tag", selection, selectionArgs);
			break;
		case tags_top_n:

			// Deletes the same 50 lowest-_id tag rows that the topn query returns.
			String strSQL = " delete from tag where _id in (select _id from tag order by _id ASC limit 0,50)";
			mSQLiteDB.execSQL(strSQL);

			break;

		case newFeature:

			rows = mSQLiteDB.delete("new_feature", selection, selectionArgs);

			break;

		case hotspot:
			mSQLiteDB.beginTransaction();
			Cursor c = null;
			try {
				// Ignores selection and deletes only when the table holds more than
				// MAX_HOTSPOTS_ROWS. With 130 rows, deleteRows is "30", and the 30 rows with the
				// highest _id are removed, leaving 100.
				c = mSQLiteDB.rawQuery("select count(*) from hotspots", null); // 得到数据库中所有的数据记录数，用于判断是否需要删除一些数据
				if (c != null) {
					boolean hasNext = c.moveToFirst();
					if (hasNext) {
						int rowsTemp = c.getInt(0);
						logger.i("rows : " + rowsTemp);
						if (rowsTemp > MAX_HOTSPOTS_ROWS) {
							String deleteRows = String.valueOf(rowsTemp - MAX_HOTSPOTS_ROWS);
							logger.e("Delete " + deleteRows);
							StringBuffer bufer = new StringBuffer();
							bufer.append(" delete from ").append("hotspots").append(" where ").append("_id").append(" in (select ")
									.append("_id").append(" from ").append("hotspots").append(" order by ").append("_id").append(" DESC limit 0,")
									.append(deleteRows).append(")");
							mSQLiteDB.execSQL(bufer.toString());
							// The transaction is marked successful only on this branch. On the
							// other branches nothing was written, so ending it unmarked changes
							// nothing.
							mSQLiteDB.setTransactionSuccessful();
						}
					}
				}
			} finally {
				if (c != null)
					c.close();
				mSQLiteDB.endTransaction();
			}
			break;
		default:
			break;

		}

		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int _ret = -1;
		switch (sUriMatcher.match(uri)) {
		case newFeature:
			// Only new_feature and hotspots can be updated; every other path returns -1.
			_ret = mSQLiteDB.update("new_feature", values, selection, selectionArgs);
			break;
		case hotspot:
			_ret = mSQLiteDB.update("hotspots", values, selection, selectionArgs);
			break;
		}
		return _ret;
	}

	boolean checkPermission(Context context) {
		// Grants access when any package sharing the calling UID holds G3WLAN_PERMISSION.
		// Binder.getCallingUid reports the remote caller only while a binder call is being
		// handled.
		PackageManager pm = context.getPackageManager();
		int uid = Binder.getCallingUid();
		String[] packages = pm.getPackagesForUid(uid);
		if ((packages != null) && (packages.length >= 1)) {
			for (int i = 0; i < packages.length; i++) {
				if (pm.checkPermission(G3WLAN_PERMISSION, packages[i]) == PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
		}
		return false;
	}

}
