/*
 * Process-wide mutable fields that screens and workers read and write, with no locking of their
 * own; FrameThread locks on this class while filling bitmapInfos. The membership checks compare
 * text, so an unset field counts as not logged in or not a member.
 */
package cn.wellevex.classes;

import java.io.File;
import java.util.HashMap;

/**
 * The app's shared state: the captured frames, the camera in use and the logged-in user's
 * membership, with the checks every screen makes on them.
 */
public class StaticClass {
    static String tag = "StaticClass";

    public static HashMap<String, BitmapClass> bitmapInfos = new HashMap<>();
    public static FrameFileCache frameFileCache;
    /** 1 is the back camera, 0 the front camera. */
    public static int cameraPosition = 1;

    public static String userid = "";
    public static String tel = "";
    public static String vip = "";
    public static String supervip = "";
    public static String effectdate = "";

    public static boolean checkLogin() {
        return userid != null && !userid.equalsIgnoreCase("");
    }

    public static boolean checkVip() {
        // Only the text "1" passes. "", "0" and null all fail, since equalsIgnoreCase(null) is
        // false.
        return "1".equalsIgnoreCase(vip);
    }

    public static boolean checkSuperVip() {
        return "1".equalsIgnoreCase(supervip);
    }

    /**
     * 删除文件夹及其中的所有文件
     * @param path 文件夹路径
     */
    public static void deleDir(String path) {
        try {
            File dir = new File(path);
            // listFiles returns null for a missing path or a plain file, so that case goes
            // straight to the final delete.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleDir(f.getAbsolutePath());
                    } else {
                        f.delete();
                    }
                }
            }
            dir.delete();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }
}
