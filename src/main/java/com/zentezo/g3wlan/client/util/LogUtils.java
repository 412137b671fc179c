/*
 * Wraps Android logcat output per class name and appends text to rotating log files on external
 * storage. getLogger hands out one cached instance per name, and each instance tags its messages
 * with the current thread and that name; one static flag gates output for all instances. writeLog
 * prepares the g3wlan folder and sets the shared LOG_DIR. It then clears the folder when it holds
 * too many entries, asks switchWriteFile for the first numbered file under the size limit, and
 * appends a timestamped entry. write2File writes to a named file in the same folder, with no
 * timestamp and no rotation.
 */
package com.zentezo.g3wlan.client.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 描述：封装Log
 */
public class LogUtils {
	/**
	 * Every logcat line from every instance uses this one tag, and the class name goes into the
	 * message text instead.
	 */
	private static final String LOG_TAG = "[eWalk]";
	
	/**
	 * 针对项目中的每个类启动或者关闭log的开关
	 * true:  表示所有class允许log
	 * false: 表示所有class不允许log
	 */
	private static boolean bLogAllowed = true;
	
	/** 用于存放日志信息的目录地址*/
    private static String LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**存放日志文件的最大数量*/
	private static int FILE_COUNT = 5;
	/**文件的最大长度*/
	private static int FILE_LENGTH = 1 * 1024 * 1024;

	// 文件名字数字部分正则表达式
	private final static String INTEGER_REGEX_STR = "^[0-9]*$";
	// LOG文件名字符串正则表达式
	private final static String FILE_NAME_REGEX_STR = "g3wlan" + "_" + "\\d"
			+ ".log";
	/**
	 * Instances are cached here by class name and never removed, so each distinct name keeps one
	 * instance for the life of the process.
	 */
	private static Hashtable<String, LogUtils> sLoggerTable = new Hashtable<String, LogUtils>();

	private String mClassName;

	/**
	 * Returns the cached instance for className, creating and storing it on the first request, so
	 * repeated calls with the same name return the same object.
	 */
	public static LogUtils getLogger(String className) {
		LogUtils classLogger = sLoggerTable.get(className);
		if (classLogger == null) {
			classLogger = new LogUtils(className);
			sLoggerTable.put(className, classLogger);
		}

		return classLogger;
	}

	/**
	 * @param name
	 *            类名
	 */

	private LogUtils(String name) {
		mClassName = name;
	}

	/**
	 * @param str
	 *            用v打印的信息
	 */

	public void v(String str) {
		// One static flag gates output for every instance, and the message reads like
		// "{Thread:main}[Foo:] text".
		if (bLogAllowed)
			Log.v(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str);
	}

	/**
	 * @param str
	 *            用d打印的信息
	 */

	public void d(String str) {
		if (bLogAllowed)
			Log.d(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str);
	}

	/**
	 * @param str
	 *            用i打印的信息
	 */

	public void i(String str) {
		if (bLogAllowed)
			Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str);
	}

	/**
	 * @param str
	 *            用i打印的信息
	 * @param tr
	 *            异常打印
	 */

	public void i(String str, Throwable tr) {
		// The stack trace from Log.getStackTraceString goes on the line after the message, inside
		// the same log call.
		if (bLogAllowed)
			Log.i(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str + "\n"
					+ Log.getStackTraceString(tr));
	}

	/**
	 * @param str
	 *            用w打印的信息
	 */

	public void w(String str) {
		if (bLogAllowed)
			Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str);
	}

	/**
	 * @param str
	 *            用w打印的信息
	 * @param tr
	 *            异常打印
	 */

	public void w(String str, Throwable tr) {
		if (bLogAllowed)
			Log.w(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str + "\n"
					+ Log.getStackTraceString(tr));
	}

	/**
	 * @param str
	 *            用e打印的信息
	 */

	public void e(String str) {
		if (bLogAllowed)
			Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str);
	}

	/**
	 * @param str
	 *            用e打印的信息
	 * @param tr
	 *            异常打印
	 */
	public void e(String str, Throwable tr) {
		if (bLogAllowed)
			Log.e(LOG_TAG, "{Thread:" + Thread.currentThread().getName()
					+ "}[" + mClassName + ":] " + str + "\n"
					+ Log.getStackTraceString(tr));
	}

	/**
     * 将LOG写到文件中，便于分析定位问题。
     *
     * @param log
     */
    public static void writeLog(String log) {
    	// SD卡是否已挂载
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        // When storage is not mounted, nothing is written and only an error line reaches logcat.
        if (sdCardExist) {
        	// 在SD卡创建文件
        	File sdCardDir = Environment.getExternalStorageDirectory();
			String dir = sdCardDir.getAbsolutePath() + File.separator + "g3wlan"
					+ File.separator;
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            } else {
                if (!dirFile.isDirectory()) {
                    // A plain file holding the folder's name is deleted so the folder can be
                    // created in its place.
                    dirFile.delete();
                    dirFile.mkdirs();
                }
            }
            File[] fileList = dirFile.listFiles();
            // createNewLogFile builds its paths from LOG_DIR, so LOG_DIR must be updated here
            // before switchWriteFile runs.
            LOG_DIR = dirFile.getAbsolutePath();

            //如果目录下文件个数超过了允许的文件个数，删除所有文件从新开始。
            if (fileList != null && fileList.length > FILE_COUNT) {
                // The count covers every entry in the folder, not only log files. With FILE_COUNT
                // 5, a sixth entry of any kind deletes all plain files and logging starts over.
                deleteAllFile(fileList);
            }
            // switchWriteFile returns null when the folder listing fails, and the entry is then
            // dropped.
            File writeFile = switchWriteFile(dirFile);
            if (writeFile != null) {
                writeLog2file(writeFile, log);
            }
        } else {
        	Log.e(LOG_TAG, "Permission denied.");
        }
    }

    /**
     * 删除所有文件，重新记LOG到文件中。
     *
     * @param fileList 文件列表
     */
    private static void deleteAllFile(File[] fileList) {
        // Subdirectories are skipped, and each delete result is ignored, so a file that cannot be
        // removed stays in place.
        for (int i = 0; i < fileList.length; i++) {
            File deleteFile = fileList[i];
            if (!deleteFile.isDirectory()) {
                deleteFile.delete();
            }
        }
    }

    /**
     * Opens the file in append mode as UTF-8 and writes a month-day and 12-hour time stamp, then
     * the text, then two CRLF pairs that leave a blank line between entries.
     */
    private static void writeLog2file(File writeFile, String log) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    writeFile, true), "UTF-8"));
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm:ss  ");
            Date today = new Date(System.currentTimeMillis());
            String time = sdf.format(today);
            out.append(time);
            out.append(log);
            out.append("\r\n\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    // Closing flushes the BufferedWriter's buffered text to the file, and a
                    // failure here is ignored.
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Matches the whole file name against FILE_NAME_REGEX_STR, whose serial part is exactly one
     * digit, so files with other names are left out of rotation.
     */
    private static FilenameFilter mFileNameFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            Pattern p = Pattern.compile(FILE_NAME_REGEX_STR);
            Matcher matcher = p.matcher(filename);
            return matcher.matches();
        }
    };

    /**
     * Picks the file to write into. If g3wlan_0 to g3wlan_2 are each at least FILE_LENGTH (1 MiB),
     * no file has room and 3 < 5, so g3wlan_3.log is created. If five files are full, all are
     * deleted and numbering restarts at 0.
     */
    public static File switchWriteFile(File dirFile) {
        File selectFile = null;
        File[] fileList = dirFile.listFiles(mFileNameFilter);
        // listFiles returns null when dirFile is not a readable directory, and no file is chosen.
        if (fileList == null) {
            selectFile = null;
        } else if (fileList.length == 0) {
            selectFile = createNewLogFile(0);

        } else {
            // Sorting by serial number makes the lowest-numbered file that still has room the one
            // that gets reused.
            fileList = sortByFileName(fileList);
            int len = fileList.length;
            for (int i = 0; i < len; i++) {
                if (fileList[i].length() < FILE_LENGTH) {
                    selectFile = fileList[i];
                    break;
                }
            }
            if (selectFile == null) {
                if (len >= FILE_COUNT) {
                    deleteAllFile(fileList);
                    selectFile = createNewLogFile(0);
                } else {
                    selectFile = createNewLogFile(len);
                }
            }
        }
        return selectFile;
    }

    /**
     * Numbers above FILE_COUNT give null. Otherwise a creation error is ignored and the File
     * object is still returned.
     */
    private static File createNewLogFile(int fielNumber) {
        File newLogFile = null;
        if (fielNumber <= FILE_COUNT) {
            String fileName = bulidLogFileName(Integer.toString(fielNumber));
            // The name begins with a separator, and File(parent, child) joins it under LOG_DIR,
            // which writeLog has set to the g3wlan folder.
            newLogFile = new File(LOG_DIR, fileName);
            if (!newLogFile.exists()) {
                try {
                    newLogFile.createNewFile();
                } catch (IOException e) {
                }
            }
        }
        return newLogFile;
    }

    /**
     * Exchange sort in place by serial number, ascending; the returned array is the same object
     * that was passed in.
     */
    private static File[] sortByFileName(File[] fileList) {
        File[] temp = fileList;
        for (int i = 0; i < temp.length; i++) {
            for (int j = i + 1; j < temp.length; j++) {
                int first = extractSerailNum(temp[i].getName());
                int second = extractSerailNum(temp[j].getName());
                if (first > second) {
                    File file = temp[i];
                    temp[i] = temp[j];
                    temp[j] = file;
                }
            }
        }
        return temp;
    }

    /**
     * Takes the text between the first underscore and the first dot, so "g3wlan_3.log" gives "3"
     * and thus 3. A non-numeric part gives -1, which sorts first.
     */
    private static int extractSerailNum(String fileName) {
        int start = fileName.indexOf("_");
        int end = fileName.indexOf(".");
        String serialStr = fileName.substring(start + 1, end);
        Pattern p = Pattern.compile(INTEGER_REGEX_STR);
        Matcher matcher = p.matcher(serialStr);
        return matcher.matches() ? Integer.parseInt(serialStr.trim()) : -1;
    }

    /**
     * For "2" this yields File.separator followed by "g3wlan_2.log".
     */
    private static String bulidLogFileName(String serialNumber) {
        StringBuffer temp = new StringBuffer();
        temp.append(File.separator);
        temp.append("g3wlan");
        temp.append("_");
        temp.append(serialNumber);
        temp.append(".log");
        return temp.toString();
    }

    
    /**
     * 
     * 方法描述： 给文件中写入内容
     * @param log 写入的内容
     * @param fileName 文件名
     */
    public static void write2File(String log,String fileName) {
        // SD卡是否已挂载
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (sdCardExist) {
        	// 在SD卡创建文件
        	File sdCardDir = Environment.getExternalStorageDirectory();
			// fileName may contain subfolders, and mkdirs on the parent creates them.
			String dir = sdCardDir.getAbsolutePath() + File.separator + "g3wlan"
					+ File.separator+fileName;
            File outFile = new File(dir);
            outFile.getParentFile().mkdirs();
            BufferedWriter out = null;
            try {
                out = new BufferedWriter(
                		new OutputStreamWriter(new FileOutputStream(
                                outFile, true), "UTF-8"));
                // Unlike writeLog, there is no timestamp and no size check; each call appends the
                // text followed by a blank line.
                out.append(log);
                out.append("\r\n\r\n");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
        	Log.e(LOG_TAG, "Permission denied.");
        }
    }
}
