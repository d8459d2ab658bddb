/*
 * Records messages with a source label: every entry goes to Logcat at error level and, while
 * isFileLog is true, is also appended to a per-day file named yyyy-MM-dd.txt in the app's external
 * "log" folder. mContext must be assigned before the first file write, because the folder is
 * resolved from it on every write. Each file line reads time:…;flag:…;content=…, encoded as GBK
 * and ended with CRLF. LogFileName is updated on every write to the path of the current day's
 * file.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logs {

    public static String LogFileName = "";
    private static String SAVE_PATH = "";
    public static Context mContext;
    private static String tag = "Logs";

    /**
     * Only the exception's toString, class name and message, is recorded; the stack trace is not.
     */
    public static void addLog(String flag, Exception e){
        addTxtLog(flag,e.toString());
    }

    public static void addTxtLog(String flag, String content){

        // Empty content is written as the text "null" so the entry is never blank.
        if (content.equalsIgnoreCase(""))
            content = "null";

        log(flag,content);

        if (isFileLog) {

            // Gives the current day's file, or the folder itself if an exception happened before
            // the file was chosen; writing to a folder fails below and is only reported to Logcat.
            File file = checkLogFileIsExist();

            if (file == null) {
                return;
            }

            //日志输出流
            FileOutputStream outputStream = null;

            try {
                //创建文件输出流对象
                try {
                    // Append mode keeps the earlier entries of the same day.
                    outputStream = new FileOutputStream(file, true);

                    outputStream.write(("time:" + Times.getshortTimes() + ";flag:" + flag + ";content=" + content).getBytes("gbk"));
                    outputStream.write("\r\n".getBytes("gbk"));
                } catch (FileNotFoundException e) {
                    log("Log:filenotfound", e.toString());
                } catch (IOException e) {
                    log("Log:IOexception", e.toString());
                }
            } finally {
                //释放资源
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static File checkLogFileIsExist() {
        SAVE_PATH = mContext.getExternalFilesDir("log").getAbsolutePath() + "/";

        File f = new File(SAVE_PATH);
        File file = f;
        try {
            if (!f.exists()) {
                f.mkdirs();
            }

            // Uses the device's default time zone, so entries before and after local midnight go
            // to two different files.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dataTime = sdf.format(new Date());
            file = new File(SAVE_PATH + dataTime + ".txt");

            LogFileName = file.getAbsolutePath();

            // Scans the folder with a trimmed, case-insensitive name match; createNewFile runs
            // only when no match is found.
            boolean flag = isLogExist(file);
            if (!flag) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            android.util.Log.e(tag, e.toString());
        }

        return file;
    }

    /**
     * 判断日志文件是否存在
     */
    private static boolean isLogExist(File file) {
        boolean flag = false;

        File home = new File(SAVE_PATH);
        File[] files = home.listFiles();

        if (files == null) {
            return false;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().trim().equalsIgnoreCase(file.getName())) {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * 删除日志文件
     */
    public static void deleteLog() {
        // Clears every file in the log folder, including today's, also before any entry was written.
        SAVE_PATH = mContext.getExternalFilesDir("log").getAbsolutePath() + "/";
        File home = new File(SAVE_PATH);

        File[] files = home.listFiles();

        for (int i = 0; i < files.length; i++) {
            // Each file is deleted now and also marked for deletion when the JVM exits.
            files[i].delete();
            files[i].deleteOnExit();
        }

    }

    /**
     * 日志输出到Console
     *
     * @param tag     标签
     * @param content 输出内容
     */
    public static void log(String tag, String content) {
        // Every entry uses error level, whatever its severity.
        Log.e(tag, content);
    }

    /**
     * Public switch: setting it to false keeps Logcat output and stops all file writes.
     */
    public static boolean isFileLog = true;
}
