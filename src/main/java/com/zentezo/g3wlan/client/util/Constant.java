package com.zentezo.g3wlan.client.util;

import android.net.Uri;

/**
 * Content URIs: the client's own provider (db/G3WlanProvider) and the system SMS store.
 */
public final class Constant {
	public static final String AUTHORITY = "com.zentezo.g3wlan.client";
	private static final String CONTENT = "content://" + AUTHORITY + "/";

	public static final class Sms {
		/** the whole SMS store, watched for new messages */
		public static final Uri MESSAGE_URI = Uri.parse("content://sms");
		public static final Uri CONTENT_URI_INBOX = Uri.parse("content://sms/inbox");
	}

	public static final class PreferenceTable {
		public static final Uri URI = Uri.parse(CONTENT + "preference");
	}

	public static final class SortTable {
		public static final Uri URI = Uri.parse(CONTENT + "sort");
	}

	public static final class NewIconFlagTable {
		public static final Uri URI = Uri.parse(CONTENT + "new_feature");
	}

	public static final class TagTable {
		public static final Uri URI = Uri.parse(CONTENT + "tag");
		/** the oldest rows of the tag table */
		public static final Uri URI_TOP_NUM = Uri.parse(CONTENT + "topn");
	}

	public static final class HotspotsTable {
		public static final Uri URI = Uri.parse(CONTENT + "hotspots");
		/** a single row whose column 0 is the number of matching rows */
		public static final Uri COUNT_QUERY_URI = Uri.parse(CONTENT + "hotspots_count");
	}
}
