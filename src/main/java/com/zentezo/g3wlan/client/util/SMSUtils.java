/*
 * Sends recharge and password-change text messages to a number taken from resources, and reads
 * messages from the SMS inbox. Both sendSmsMessage overloads build a body from string resources
 * and pass it to send with a WHICH_ code. send attaches broadcast PendingIntents that report the
 * sent and delivered results under the SMS_RESULTS action. parsePsw pulls a run of digits that
 * follows a resource keyword. getLatestSms and getSmsList turn inbox rows from one sender into
 * SmsMessage objects, newest first.
 */
package com.zentezo.g3wlan.client.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;

import com.zentezo.g3wlan.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送短信并解析短息
 * 
 *
 */
public class SMSUtils {

	/**
	 * Selects the recharge branch in send, while WHICH_XG selects the password-change branch.
	 */
	private static final int WHICH_CZ = -1;

	private static final int WHICH_XG = -2;

	/**
	 * 发送短信方法 （充值）
	 * 
	 * @param netType
	 * @param context
	 */
	public static void sendSmsMessage(String netType, Context context) {
		// Only CMCC-WEB and CMCC-EDU get a body; any other netType leaves it null, and send then
		// does nothing.
		String body = null;
		if ("CMCC-WEB".equals(netType)) {
			body = context.getString(R.string.sms_cz_cmcc);
		} else if("CMCC-EDU".equals(netType)) {
			body = context.getString(R.string.sms_cz_cmccedu);
		}
		send(WHICH_CZ, body, context);
	}

	/**
	 * 发送短信方法（修改密码）
	 * 
	 * @param netType
	 * @param context
	 * @param oldPassword
	 * @param newPassword
	 */
	public static void sendSmsMessage(String netType, Context context,
			String oldPassword, String newPassword) {
		StringBuffer body = new StringBuffer();
		String order;
		// Any netType other than CMCC-EDU, including null, uses the CMCC command.
		if ("CMCC-EDU".equals(netType)) {
			order = context.getString(R.string.sms_xg_cmccedu);
		} else {
			order = context.getString(R.string.sms_xg_cmcc);
		}
		// The body is the command, the old password and the new password, separated by single
		// spaces.
		body.append(order).append(" ").append(oldPassword).append(" ").append(newPassword);
		send(WHICH_XG, body.toString(), context);
	}

	/**
	 * 
	 * 发送短信的方法
	 * 
	 * @param which
	 * @param body
	 * @param context
	 */
	private static void send(int which, String body, Context context) {
		// A null body, a null context or an unknown which sends nothing. The two branches differ
		// only in the integer extra each result broadcast carries.
		if (body != null && context != null && which == WHICH_CZ) {
			// Request code 0 is used for the delivery report and 1 for the sent report, and each
			// broadcast carries its integer under the sms.results extra.
			PendingIntent deliveryIntent = getPendingIntent(context, 0,
					"com.zentezo.g3wlan.action.SMS_RESULTS",
					"com.zentezo.g3wlan.sms.results",
					8);
			PendingIntent sentIntent = getPendingIntent(context, 1,
					"com.zentezo.g3wlan.action.SMS_RESULTS",
					"com.zentezo.g3wlan.sms.results",
					11);

			SmsManager sms = SmsManager.getDefault();
			String destinationAddress = context
					.getString(R.string.sms_cs_address);
			sms.sendTextMessage(destinationAddress, null, body, sentIntent,
					deliveryIntent);
		} else if (body != null && context != null && which == WHICH_XG) {
			SmsManager sms = SmsManager.getDefault();
			PendingIntent deliveryIntent = getPendingIntent(context, 0,
					"com.zentezo.g3wlan.action.SMS_RESULTS",
					"com.zentezo.g3wlan.sms.results",
					9);
			PendingIntent sentIntent = getPendingIntent(context, 1,
					"com.zentezo.g3wlan.action.SMS_RESULTS",
					"com.zentezo.g3wlan.sms.results",
					12);

			String destinationAddress = context
					.getString(R.string.sms_cs_address);

			sms.sendTextMessage(destinationAddress, null, body, sentIntent,
					deliveryIntent);
		}

	}

	private static PendingIntent getPendingIntent(Context context, int requestCode,
			String action, String ExtraName, int Extra) {
		Intent intent = new Intent(action);
		intent.putExtra(ExtraName, Extra);
		// FLAG_ONE_SHOT lets each PendingIntent fire only once.
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode,
				intent, PendingIntent.FLAG_ONE_SHOT);
		return pi;
	}

	/**
	 * 方法描述：解析密码短信
	 * 
	 * @param context
	 * @param text
	 *            短信内容
	 * @return
	 */
	public static String parsePsw(Context context, String text) {
		// start becomes the index of the first digit in the first run of digits, and end the index
		// just past the last digit of that run.
		int start = -1;
		int end = -1;
		if (null != text) {
			char[] temps = text.toCharArray();
			for (int i = 0; i < temps.length; i++) {
				if (Character.isDigit(temps[i])) {
					if (start == -1) {
						start = i;
					} else {
						// end only moves on the second and later digits of the run, so a one-digit
						// run leaves it at -1.
						end = i + 1;
					}
				} else {
					// The first non-digit after the run stops the scan, so only the first run of
					// digits is kept.
					if (start > -1) {
						break;
					}
				}
			}
			if (start > -1) {
				String keyword = context
						.getString(R.string.SMS_IDENTIFY_KEYWORD1);
				int index = text.indexOf(keyword);
				// Example: with a keyword of length 4 at index 0 in "abcd: 1234 end", start is 6
				// and 6 - 0 < 8, end is 10, and the method returns "1234".
				if (index > -1 && start - index < keyword.length() + 4) {// 数字须在关键字之后4个字符以内
					// When end is still -1, the result runs to the end of the text.
					end = end == -1 ? text.length() : end;
					return text.substring(start, end);
				}
			}
		}

		// Null text, text with no digits, a missing keyword or digits too far from it all yield
		// "".
		return "";
	}

	public static SmsMessage getLatestSms(Context context, String sendAddress) {
		SmsMessage sms = null;
		String selectionCr = "address = ?";
		String[] selectionArgs = new String[] { String.valueOf(sendAddress) };
		String soreOrder = "date desc ";
		// Selects inbox rows whose address equals the sender exactly, newest date first.
		Cursor cursor = context.getContentResolver().query(
				Constant.Sms.CONTENT_URI_INBOX, null, selectionCr, selectionArgs,
				soreOrder);
		if (null != cursor) {
			// Only the first row, the most recent message, is read. The result is null when there
			// is no row or the query returned no cursor.
			if (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				sms = new SmsMessage(id, date, body);
			}
		}
		return sms;
	}

	public static List<SmsMessage> getSmsList(Context context,
			String sendAddress) {
		String selectionCr = "address = ?";
		String[] selectionArgs = new String[] { String.valueOf(sendAddress) };
		String soreOrder = "date desc ";
		Cursor cursor = context.getContentResolver().query(
				Constant.Sms.CONTENT_URI_INBOX, null, selectionCr, selectionArgs,
				soreOrder);
		// The list stays empty when the query returns no cursor or no rows.
		List<SmsMessage> result = new ArrayList<SmsMessage>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String body = cursor.getString(cursor.getColumnIndex("body"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));
				result.add(new SmsMessage(id, date, body));
			}
		}

		return result;
	}

	/**
	 * Plain holder for one inbox row, filled from the _id, date and body columns.
	 */
	public static class SmsMessage {
		public long id;
		public long date;
		public String body;

		public SmsMessage(long id, long date, String body) {
			super();
			this.id = id;
			this.date = date;
			this.body = body;
		}
	}
}
