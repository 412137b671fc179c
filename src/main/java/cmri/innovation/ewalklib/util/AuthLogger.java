/*
 * Collects timestamped log lines in a static in-memory buffer and, on request, appends the
 * buffered text to numbered files in a g3wlan folder on external storage. writeLog appends to the
 * buffer and may echo to Logcat. writeLog2File drains the buffer, adds a header carrying the app
 * version, and asks switchWriteFile which file to append to. switchWriteFile lists the files that
 * match the name pattern and sorts them by number. It then picks the first one under FILE_LENGTH
 * bytes or creates a new one, deleting and renaming older files once FILE_COUNT is reached.
 */
package cmri.innovation.ewalklib.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该类是后台log打印用的，所有的log全都集成在这里面
 * 用法 1. AuthLogger.writeLog("log") 2. AuthLogger.writeLog2File(context)
 */
public class AuthLogger {
    /**
     * Skips null or empty text. Each entry is month-day and 12-hour clock time, then the text and
     * CRLF; classname and the current thread name appear only in the Logcat line.
     */
    private static  void writeLog(String log,String classname){
    	if (!TextUtils.isEmpty(log)) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm:ss  ");
            String time = sdf.format(new Date(System.currentTimeMillis()));
            mBuffer.append(time);
            mBuffer.append(log + "\r\n");
           
            if (bLogAllowed) {
                Log.d(LOG_TAG, "{Thread:"+Thread.currentThread().getName()+"}[" + classname + ":] "+ log);
            }
        }
    }
	
    /**
     * Public entry point; passes LOG_TAG in place of a class name.
     */
    public static void writeLog(String log) {
        writeLog(log, LOG_TAG);
    }

    public static synchronized void writeLog2File(Context context) {
        if (mBuffer.length() != 0) { // 将log写入文件
            String log = mBuffer.toString(); // 取得buffer里的字符串
            // The buffer is emptied before the storage check, so when external storage is not
            // mounted the collected text is dropped, not kept for the next call.
            mBuffer.delete(0, mBuffer.length()); // 清空文件等待下次存储
            String version = Version.getVersionName(context);
            if (version == null) {
                version = "unknown";
            }
            log = "Client Version:" + version + "\r\n" + log;
            log = "-----------------auth log started-----------------"
                    + "\r\n" + log
                    + "\r\n-----------------auth log ended-----------------\r\n";
            // 首先判断SD卡是否已挂载
            boolean isSdcardMounted = Environment
                    .MEDIA_MOUNTED.equals(Environment
                            .getExternalStorageState());
            if (!isSdcardMounted) {
                Log.e(LOG_TAG, "Permission denied.");
            } else {

                File sdCardDir = Environment.getExternalStorageDirectory();
                // 设置文件路径为上面取得的SD卡
                String dir = sdCardDir.getAbsolutePath() + File.separator
                        + "g3wlan" + File.separator;
                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                } else if (!dirFile.isDirectory()) {
                    dirFile.delete();
                    dirFile.mkdirs();
                }
                // 确定要写到哪个日志文件中
                File writeFile = switchWriteFile(dirFile);
                writeLog2file(writeFile, log);
            }
        }
    }

    /**
     * 删除fileList中的第0个文件,其余文件依次改名为前一个文件的名称
     * 
     * @param fileList
     */
    private static void deleteOldestFile(File[] fileList) {
        // Expects fileList sorted by ascending number. Example with files 0 to 4: file 0 is
        // deleted, then 1 is renamed to 0, 2 to 1, 3 to 2 and 4 to 3, which leaves number 4
        // unused.
        for (int i = 0; i < fileList.length; i++) {
            File deleteFile = fileList[i];
            // 因为是按从小到大的顺序排列的,所以file[0]的数字最小
            if (i == 0 && !deleteFile.isDirectory()) {
                deleteFile.delete();
            } else if (i > 0) {
                fileList[i].renameTo(fileList[i - 1]);
            }
        }
    }

    /**
     * Opens in append mode as UTF-8 and adds a blank line after each block. Any failure, including
     * a null file when the folder could not be listed, is caught and printed, and that text is
     * lost.
     */
    private static void writeLog2file(File writeFile, String log) {
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    writeFile, true),"UTF-8"));
            out.append(log +"\r\n\r\n");
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 选择在当前情况下,可以写的日志文件. 1. 只要有小于{@value #FILE_LENGTH}个,就写那个
     * 2. 大于{@value #FILE_LENGTH}时,如果<{@value #FILE_COUNT},那么新建一个就OK
     * 3.=={@value #FILE_COUNT},那么删除最前的,并将剩余所有文件的索引减一,创建最后一个
     * 
     * @param dirFile
     * @return
     */
    private static File switchWriteFile(File dirFile) {
        // The filter is built once and reused. Its pattern takes exactly one digit, so
        // g3wlan_auth_0.log through g3wlan_auth_9.log match, while g3wlan_auth_10.log does not.
        if (mFileNameFilter == null) {
            mFileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    Pattern pattern = Pattern.compile(FILE_NAME_REGEX_STR);
                    java.util.regex.Matcher fileNameMatcher = pattern
                            .matcher(filename);
                    return fileNameMatcher.matches();
                }
            };
        }
        // 首先取得所在文件夹下所有的log文件
        File[] fileList = dirFile.listFiles(mFileNameFilter);
        File selectFile = null;
        // listFiles gives null when the folder cannot be read; the caller then receives null.
        if (fileList == null) {
            return selectFile;
        }
        else if (fileList.length == 0) {
            selectFile = createNewLogFile(0);
        }
        else {
            // 按文件序号从小到大排列
            fileList = sortByFileName(fileList);
            // 目前存在的log文件数量
            int count = fileList.length;

            // 首先查看是否有小于FILE_LENGHT的文件,如果有就写那个文件,如果没有就先建立文件(如果数量没有超过最大值)
            for (int i = 0; i < count; i++) {
                if (fileList[i].length() < FILE_LENGTH) {
                    selectFile = fileList[i];
                    break;
                }
            }
            if (selectFile == null) {
                // With five full files, the oldest is removed, the rest shift down to 0 to 3, and
                // a file numbered FILE_COUNT, that is 5, is created.
                if (count >= FILE_COUNT) {
                    // 要创建newLogFile了,首先要删除第一个log文件,并将剩余的log全都向后转
                    deleteOldestFile(fileList);
                    selectFile = createNewLogFile(FILE_COUNT);
                } else {
                    selectFile = createNewLogFile(count);
                }
            }
        }
        return selectFile;
    }

    /**
     * Numbers above FILE_COUNT give null. The path repeats the g3wlan folder that writeLog2File
     * uses. An IOException from createNewFile is ignored, so the returned File may not exist yet.
     */
    private static File createNewLogFile(int fielNumber) {
        File newLogFile = null;
        if (fielNumber > FILE_COUNT) {
            return newLogFile;
        }
        String fileName = bulidLogFileName(Integer.toString(fielNumber));
        File sdCardDir = Environment.getExternalStorageDirectory();
        String dir = sdCardDir.getAbsolutePath() + File.separator + "g3wlan"
                + File.separator;
        newLogFile = new File(dir + fileName);
        if (!newLogFile.exists()) {
            try {
                newLogFile.createNewFile();
            } catch (IOException e) {
            }
        }
        return newLogFile;
    }

    /**
     * Sorts the given array in place, since temp is the same array, by swapping any pair that is
     * out of order; the pattern allows only a handful of files.
     */
    private static File[] sortByFileName(File[] fileList) {
        // 简单实现
        File temp[] = fileList;
        for (int i = 0; i < temp.length; i++) {
            for (int j = i + 1; j < temp.length; j++) {
                if (extractSerailNum(temp[i].getName()) > extractSerailNum(temp[j]
                        .getName())) {
                    File file = temp[i];
                    temp[i] = temp[j];
                    temp[j] = file;
                }
            }
        }
        return temp;
    }

    /**
     * For names the filter accepts, the text between the last underscore and the first dot is the
     * number: g3wlan_auth_3.log gives 3. Text that is not all digits gives -1.
     */
    private static int extractSerailNum(String name) {
        int start = name.lastIndexOf("_");
        int end = name.indexOf(".");
        String serialStr = name.substring(start + 1, end);
        Pattern pattern = Pattern.compile(INTEGER_REGEX_STR);
        Matcher integerMatcher = pattern.matcher(serialStr);
        if (integerMatcher.matches()) {
            return Integer.parseInt(serialStr.trim());
        } else {
            return -1;
        }
    }

    private static String bulidLogFileName(String serialNumber) {
        StringBuffer temp = new StringBuffer();
        temp.append("g3wlan_auth");
        temp.append("_");
        temp.append(serialNumber);
        temp.append(".log");
        return temp.toString();
    }
    
    /**
     * Returns the same folder that writeLog2File uses, without creating it.
     */
    public static File getLogDir(){
        File sdCardDir = Environment.getExternalStorageDirectory();
        String dir = sdCardDir.getAbsolutePath() + File.separator + "g3wlan" + File.separator;
        File dirFile = new File(dir);
        return dirFile;
    }

    private static final String FILE_NAME_REGEX_STR = "g3wlan_auth_\\d.log";
    private static final String INTEGER_REGEX_STR = "^[0-9]*$";

    private static FilenameFilter mFileNameFilter;

    private static final String LOG_TAG = "[eWalk]";

    private static boolean bLogAllowed = true; // 是否允许log调试,true允许,false不允许

    /**
     * Rotation starts once this many matching files are all full.
     */
    private static int FILE_COUNT = 5;// 日志文件的数量

    /**
     * 262144 bytes; a file at or above this size is not chosen for appending.
     */
    private static int FILE_LENGTH = 256 * 1024; // 每个文件的大小

    /**
     * Shared by all callers; holds the text written since the last writeLog2File.
     */
    private static StringBuffer mBuffer = new StringBuffer(1024);

}
