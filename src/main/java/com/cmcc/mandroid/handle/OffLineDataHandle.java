/*
 * Keeps behaviour records that could not be sent yet in three line-per-record files and later
 * moves them into BehaviorHandle's queues. saveOneBeh encodes each record and appends it to
 * MMaCache under the external storage root when a card is mounted, and otherwise to the app's
 * files directory. readAndCleanAllBehs reads a whole file back, decodes its lines and can truncate
 * the file; the send methods and cleanOfflineData both go through it. The paths and availability
 * flags are static and are refreshed by reCheckStorage, which getInstance runs on every call
 * before returning the shared instance.
 */
package com.cmcc.mandroid.handle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.cmcc.mandroid.tool.AndroidUtils;
import com.cmcc.mandroid.tool.Enc;
import com.cmcc.mandroid.tool.TLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SdCardPath")
public class OffLineDataHandle {
	protected static OffLineDataHandle instance;
	/**
	 * Set only by reCheckStorage; while true and sdcardRoot is non-empty and not the text "null",
	 * reads and writes go to the card instead of phone storage.
	 */
	protected static boolean issdcardOK = false;// sd卡支持
	protected static String sdcardRoot = "";
	/**
	 * Ends with a separator after reCheckStorage, so a file name can be appended directly to build
	 * a path.
	 */
	protected static String phoneRoot;
	/**
	 * Set from AndroidUtils.isRootSystem in reCheckStorage; phone storage is used only when this
	 * is true and the SD card branch was not taken.
	 */
	protected static boolean isphoneRoot = false;
	private static Context ctx = null;
	/**
	 * Directory holding the three files on the card, for example "/mnt/sdcard/" plus "MMaCache/"
	 * gives "/mnt/sdcard/MMaCache/".
	 */
	private static String fileDir = "";

	/**
	 * Records waiting to be sent; read into BehaviorHandle.queueForWait.
	 */
	public final static String OFF_FILENAME = "mydata.bin";
	/**
	 * Read into BehaviorHandle.queueSecondFail; its content also decides the flag passed to
	 * endSendFailEvent.
	 */
	public final static String OFF_ST_FAIL = "mydatasecond.bin";
	/**
	 * Read into BehaviorHandle.queueFirstFail.
	 */
	public final static String OFF_FT_FAIL = "mydataone.bin";

	// 删除所有行为件
	public final static int cleanAllBeh = 1;
	// 删除所有失败行为件
	public final static int cleanFailBeh = 2;
	// 删除所有等待发送的行为件
	public final static int cleanWaitBeh = 3;
	// 删除第一次失败的行为件
	public final static int cleanOneFailBeh = 4;
	// 删除第二次失败的行为件
	public final static int cleanTwoFailBeh = 5;

	/**
	 * Storage is rechecked on every call, not only the first, so a card mounted or removed later
	 * changes where the next read or write goes; the context is kept only from the first call that
	 * builds the instance.
	 */
	public static OffLineDataHandle getInstance(Context ctx) {
		reCheckStorage();
		if (instance == null) {
			instance = new OffLineDataHandle(ctx);
		}
		return instance;
	}

	public OffLineDataHandle(Context contx) {
		ctx = contx;
		// fileDir is set here from sdcardRoot as it is at construction; later reCheckStorage
		// calls refresh it while the card is mounted.
		fileDir = new StringBuilder(String.valueOf(OffLineDataHandle.sdcardRoot)).append(
				"MMaCache/").toString();
	}

	/**
	 * 发送离线内容
	 * 
	 * @param OffDataOrFailData
	 *            true: normal offline data,false: failed offline data
	 */
	public void sendOfflineData(boolean OffDataOrFailData) {
		// Both branches read their files without truncating them.
		if (OffDataOrFailData)
			_sendOfflineDataNormal();
		else
			_sendOfflineFailedDataNormal();
	}

	/**
	 * 清除离线数据
	 * 
	 * @param cheanBehType
	 *            清除行为事件类型, {@link #cleanAllBeh,@link #cleanFailBeh,@link #cleanWaitBeh,@link #cleanOneFailBeh,
	 *            {@link #cleanTwoFailBeh } }
	 */
	public void cleanOfflineData(int cheanBehType) {
		// Every case reads with cleanAfterRead set, which empties the file; the decoded lines are
		// discarded, and an unknown type does nothing.
		switch (cheanBehType) {
		case cleanAllBeh:
			this.readAndCleanAllBehs(OFF_FT_FAIL, true);
			this.readAndCleanAllBehs(OFF_ST_FAIL, true);
			this.readAndCleanAllBehs(OFF_FILENAME, true);
			break;
		case cleanFailBeh:
			this.readAndCleanAllBehs(OFF_FT_FAIL, true);
			this.readAndCleanAllBehs(OFF_ST_FAIL, true);
			break;
		case cleanWaitBeh:
			this.readAndCleanAllBehs(OFF_FILENAME, true);
			break;
		case cleanOneFailBeh:
			this.readAndCleanAllBehs(OFF_FT_FAIL, true);
			break;
		case cleanTwoFailBeh:
			this.readAndCleanAllBehs(OFF_ST_FAIL, true);
			break;
		}
	}

	
	private void _sendOfflineDataNormal() {
		String[] behs = this.readAndCleanAllBehs(OFF_FILENAME, false);
		// An empty or missing file returns here and leaves queueForWait untouched.
		if (behs == null || behs.length < 1) {
			return;
		}
		BehaviorHandle behHandle = BehaviorHandle.getInstance(ctx);

		// The queue is cleared before filling so it ends up holding exactly the lines read from
		// the file, not older entries plus a copy.
		if (BehaviorHandle.queueForWait.size() > 0) {
			BehaviorHandle.queueForWait.clear();
		}

		for (String sendData : behs) {
			BehaviorHandle.queueForWait.offer(sendData);
		}
		behHandle.endSendWaitEvent(true);

	}

	private void _sendOfflineFailedDataNormal() {
		// Both files are read before either queue is changed; a file that is empty leaves its
		// queue as it was.
		String[] behsFirstFailed = this.readAndCleanAllBehs(OFF_FT_FAIL, false);
		String[] behsSecondFailed = this.readAndCleanAllBehs(OFF_ST_FAIL,false);
		BehaviorHandle behHandle = BehaviorHandle.getInstance(ctx);
		if (behsFirstFailed != null && behsFirstFailed.length > 0) {
			if (BehaviorHandle.queueFirstFail.size() > 0) {
				BehaviorHandle.queueFirstFail.clear();
			}
			for (String sendData : behsFirstFailed) {
				BehaviorHandle.queueFirstFail.offer(sendData);
			}

		}
		if (behsSecondFailed != null && behsSecondFailed.length > 0) {
			if (BehaviorHandle.queueSecondFail.size() > 0) {
				BehaviorHandle.queueSecondFail.clear();
			}
			for (String sendData : behsSecondFailed) {
				BehaviorHandle.queueSecondFail.offer(sendData);
			}
		}

		// The flag depends only on the second-failure file: first-failure entries alone still
		// produce endSendFailEvent(false).
		if (behsSecondFailed != null && behsSecondFailed.length > 0) {
			behHandle.endSendFailEvent(true);
		} else {
			behHandle.endSendFailEvent(false);
		}
	}

	/**
	 * 读取所有行为件。读出来后如果文件等待被删除
	 * 
	 * @param cleanAfterRead
	 */
	private synchronized String[] readAndCleanAllBehs(String off_filename,
			boolean cleanAfterRead) {
		String cnt = "";
		if (issdcardOK && sdcardRoot != null && sdcardRoot.length() > 0
				&& !sdcardRoot.equalsIgnoreCase("null")) {// sd卡可用,读SD卡
			cnt = _readAllSDCardContents(cleanAfterRead, off_filename);
		} else if (ctx != null && isphoneRoot && phoneRoot != null
				&& phoneRoot.length() > 0
				&& !phoneRoot.equalsIgnoreCase("null")) {// 手机存储可用
			cnt = _readAllPhoneStorageContents(cleanAfterRead, off_filename);
		}
		// Nothing readable or no usable storage gives null rather than an empty array, which is
		// how the send methods detect the empty case.
		if (cnt == null || cnt.length() < 1)
			return null;
		// Trailing empty strings are dropped by split, so "a\nb\n" yields two entries, not three.
		String[] l1 = cnt.split("\n");
		List<String> plines = new ArrayList<String>();
		for (String s : l1) {
			// Lines starting with "uuid" are kept as they are; any other line goes through
			// Enc.decode, mirroring the Enc.encode applied when saving.
			if (s.startsWith("uuid")) {
				// uuid
				plines.add(s);
			} else {
				String dec = Enc.decode(s);
				plines.add(dec);
			}
		}
		if (plines.size() < 1)
			return null;
		String[] r = new String[plines.size()];
		plines.toArray(r);
		return r;
	}

	/**
	 * 保存一条行为事件
	 * 
	 * @param behData
	 *            行为数据
	 * @param off_filename
	 *            文件名
	 * @return
	 */
	public synchronized boolean saveOneBeh(String behData, String off_filename) {
		TLog.log("root:" + off_filename + "offline.save:" + behData + ",issdok:"
				+ issdcardOK + ",sdroot:" + sdcardRoot);
		boolean isok = false;
		// The same storage choice as readAndCleanAllBehs is made here, so a record is written
		// where a later read looks; with neither storage usable the method returns false.
		if (issdcardOK && sdcardRoot != null && sdcardRoot.length() > 0
				&& !sdcardRoot.equalsIgnoreCase("null")) {// sd卡可用,写sd卡
			TLog.log("write sdcard");
			isok = _saveLine2SDCardStorage(behData, off_filename);
		} else if (ctx != null && isphoneRoot && phoneRoot != null
				&& phoneRoot.length() > 0
				&& !phoneRoot.equalsIgnoreCase("null")) {// 手机存储可用
			TLog.log("write phone storage");
			isok = _saveLine2PhoneStorage(behData, off_filename);
		}
		return isok;
	}

	/**
	 * Save one line to sd card storage
	 * 
	 * @param line
	 * @return
	 */
	private boolean _saveLine2SDCardStorage(String line, String off_filename) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		boolean isok = false;
		try {
			File filePath = new File(fileDir);
			// The directory and an empty file are created before the free-space check, so they can
			// exist even when nothing is written.
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			File file = new File(new StringBuilder(String.valueOf(fileDir)).append(off_filename)
					.toString());
			if (!file.exists()) {
				file.createNewFile();
			}
			List<String> oldLis = new ArrayList<String>();

			// Below the threshold nothing is written and isok stays false.
			if (AndroidUtils.getSDCardAvailMemory() > 500f) {
				fw = new FileWriter(file, true);
				bw = new BufferedWriter(fw);
				if (oldLis.size() > 0)
					for (String l : oldLis) {
						bw.write(new StringBuilder(String.valueOf(l)).append("\n").toString());
					}
				// FileWriter was opened in append mode, so each call adds one encoded line after
				// the existing ones.
				bw.write(new StringBuilder(String.valueOf(Enc.encode(line))).append("\n")
						.toString());
				isok = true;
				bw.flush();
			} else {
				TLog.log("写离线文件SD卡存储空间过小，存储失败");
			}
		} catch (Throwable e) {
			isok = false;
			TLog.log("写离线文件失败", e);
			// A failed write refreshes the storage flags so the next call can switch between card
			// and phone storage.
			reCheckStorage();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return isok;
	}

	private String _readAllSDCardContents(boolean cleanAfterRead,
			String off_filename) {
		TLog.log("cleanAfterRead=" + cleanAfterRead);
		FileInputStream fis = null;
		File file = null;
		String cnt = "";
		try {
			if (AndroidUtils.getSDCardAvailMemory() > 500f) {// SD卡剩余空间足够
				File filePath = new File(fileDir);
				if (!filePath.exists())
					filePath.mkdirs();
				file = new File(new StringBuilder(String.valueOf(fileDir)).append(off_filename)
						.toString());
				// A missing file is created empty and "" is returned, which readAndCleanAllBehs
				// turns into null.
				if (!file.exists()) {
					file.createNewFile();
					return "";
				}
				fis = new FileInputStream(file);
				// The whole file is read in one buffer sized by available(), then decoded as
				// UTF-8.
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				cnt = EncodingUtils.getString(buffer, "UTF-8");
				return cnt;
			} else {
				TLog.log("sd卡剩余空间过小创建缓存文件失败");
			}
		} catch (Throwable ex) {
			TLog.log("读取SDCard中的内容时发生异常1", ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable e) {
					TLog.log("读取SDCard中的内容时发生异常2", e);
				} finally {
					// 读取后清空文件
					if (cleanAfterRead && file != null) {
						PrintWriter pw = null;
						try {
							pw = new PrintWriter(new FileWriter(file, false));
							pw.flush();

						} catch (Throwable e) {
							TLog.log("读取SDCard中的内容时发生异常3", e);
						} finally {
							if (pw != null)
								pw.close();
						}
					}
				}
			}
		}
		return "";

	}

	/**
	 * for sdk
	 * 
	 * @param line
	 * @return
	 */
	@SuppressLint("WorldWriteableFiles")
	private boolean _saveLine2PhoneStorage(String line, String off_filename) {
		boolean isok = false;
		FileOutputStream fos = null;
		try {
			List<String> oldLis = new ArrayList<String>();
			if (AndroidUtils.getPhoneAvailMemory() > 500f) {
				// openFileOutput writes inside the app's files directory, the same directory
				// _getPhoneRoot returns, so the read side finds this file under phoneRoot.
				fos = ctx.openFileOutput(off_filename, Context.MODE_APPEND
						| Context.MODE_PRIVATE);
				if (oldLis.size() > 0)
					for (String l : oldLis) {
						fos.write(new StringBuilder(String.valueOf(l)).append("\n").toString()
								.getBytes());
					}
				fos.write(new StringBuilder(String.valueOf(Enc.encode(line))).append("\n")
						.toString().getBytes());
				fos.flush();
				isok = true;
			} else {
				TLog.log("写离线文件手机内存卡存储空间过小，存储失败");
			}
		} catch (Throwable e) {
			TLog.log(e.toString());
			OffLineDataHandle.reCheckStorage();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return isok;
	}

	protected String _readAllPhoneStorageContents(boolean cleanAfterRead,
			String off_filename) {
		String cnt = "";
		try {
			cnt = _readPhoneStorageContents(off_filename);
		} catch (Throwable ex) {
			TLog.log("读取手机存储中的内容时发生异常1", ex);
		} finally {
			PrintWriter pw = null;
			try {
				FileWriter fw;
				// With cleanAfterRead the FileWriter opens without append and truncates the file;
				// otherwise it opens in append mode and the contents stay.
				if (cleanAfterRead) {
					fw = new FileWriter(new StringBuilder(String.valueOf(phoneRoot)).append(
							off_filename).toString());
				} else {
					fw = new FileWriter(new StringBuilder(String.valueOf(phoneRoot)).append(
							off_filename).toString(), true);
				}
				pw = new PrintWriter(fw, false);
				pw.flush();
			} catch (Throwable e) {
				TLog.log("读取手机存储中的内容时发生异常2", e);
			} finally {
				if (pw != null)
					pw.close();
			}
		}
		return cnt;

	}

	/**
	 * for sdk private
	 * 
	 * @param filename
	 * @return
	 */
	private String _readPhoneStorageContents(String filename) {
		String cnt = "";
		FileInputStream fis = null;
		try {
			File file = new File(new StringBuilder(String.valueOf(phoneRoot)).append(filename)
					.toString());
			if (!file.exists())
				return "";
			fis = new FileInputStream(file);
			int len = fis.available();
			if (len < 1) {
				return "";
			}
			byte[] buffer = new byte[len];
			fis.read(buffer);
			// The bytes are decoded with the platform default charset here, while the SD card path
			// uses UTF-8.
			String content = new String(buffer);
			if (content != null && !content.equals("")) {
				cnt = content;
			}
		} catch (Throwable ex) {
			TLog.log("读取手机存储中的内容时发生异常", ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return cnt;
	}

	/**
	 * for sdk
	 * 
	 * @return
	 */
	private static String _getSDCardRoot() {
		// The path usually has no trailing separator; reCheckStorage adds one.
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 是否有SD卡
	 * 
	 * @return
	 */
	public static boolean isSdcardMounted() {
		boolean r = false;
		try {
			// Only the mounted state counts; a card mounted read-only gives false.
			r = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Throwable e) {
			TLog.log("判断SDCard时异常", e);
		}
		return r;
	}

	/**
	 * Check storage state
	 */
	protected static void reCheckStorage() {
		try {
			issdcardOK = isSdcardMounted();
			if (issdcardOK) {
				sdcardRoot = _getSDCardRoot();
				if (sdcardRoot != null) {
					// The root is trimmed and given a trailing separator so appending "MMaCache/"
					// or a file name forms a valid path.
					sdcardRoot = sdcardRoot.trim();
					if (!sdcardRoot.endsWith(File.separator)) {
						sdcardRoot += File.separator;
					}
				} else {
					sdcardRoot = "";
				}
				// fileDir is rebuilt only while the card is mounted; otherwise it keeps its last
				// value.
				fileDir = new StringBuilder(String.valueOf(sdcardRoot)).append("MMaCache/")
						.toString();
			}
		} catch (Throwable e) {
			// Any failure while probing the card marks it unusable, so phone storage is tried
			// next.
			issdcardOK = false;
		}

		try {
			isphoneRoot = AndroidUtils.isRootSystem();
			if (isphoneRoot) {
				phoneRoot = _getPhoneRoot();
				if (phoneRoot != null) {
					phoneRoot = phoneRoot.trim();
					if (!phoneRoot.endsWith(File.separator)) {
						phoneRoot += File.separator;
					}
				} else {
					phoneRoot = "";
				}
			}
		} catch (Throwable e) {
			isphoneRoot = false;
		}

		TLog.log("SD卡存储支持：" + issdcardOK + ",sdcard root:" + sdcardRoot);
	}

	private static String _getPhoneRoot() {
		// Depends on ctx being set by the constructor; a failure here is caught in reCheckStorage
		// and clears isphoneRoot.
		return ctx.getFilesDir().getPath();
	}

	/**
	 * Read the offline file on sd card storage; false only when the file does not exist
	 * 
	 * @param line
	 * @return
	 */
	protected boolean _readLine2SDCardStorage(String line, String off_filename) {
		try {
			File filePath = new File(fileDir);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			File file = new File(new StringBuilder(String.valueOf(fileDir)).append(off_filename)
					.toString());
			// False is returned only for a missing file; every other outcome, including an
			// exception while reading, returns true.
			if (!file.exists()) {
				return false;
			}
			FileInputStream fis = new FileInputStream(file);

			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}
}
