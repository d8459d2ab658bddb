/*
 * Stores local files in one cloud bucket under a path built from a folder, a flag and a name. It
 * returns the public address, or an empty string on failure. Both public methods go through
 * upload, which opens a new REST client per call, writes the file, closes the response and judges
 * success by the HTTP status alone.
 */
package cn.wellevex.classes;

import com.upyun.RestManager;

import java.io.File;
import java.util.HashMap;

import okhttp3.Response;

/**
 * Uploads local files to the UpYun cloud store and returns their public URLs.
 */
public class UpYun {
    String tag = "UpYun";
    static final String BUCKET = "UPYUN_BUCKET_PLACEHOLDER";
    static final String OPERATOR = "UPYUN_OPERATOR_PLACEHOLDER";
    static final String PASSWORD = "UPYUN_PASSWORD_PLACEHOLDER";
    static final String PUBLIC_URL = "https://photos.example";

    /**
     * 上传作品的图片
     * @return 图片的公开地址，失败时为空串
     */
    public String Upload(String flag, String name, String path) {
        // Example: flag "a" and name "b" store the file at /files/a/b.png, and the result is
        // PUBLIC_URL followed by that path.
        return upload("/files/" + flag + "/" + name + ".png", path);
    }

    /**
     * 上传扫描的图片
     * @return 图片的公开地址，失败时为空串
     */
    public String ScanUpload(String flag, String name, String path) {
        return upload("/scan/" + flag + "/" + name + ".png", path);
    }

    private String upload(String savePath, String path) {
        try {
            RestManager manager = new RestManager(BUCKET, OPERATOR, PASSWORD);
            Response response = manager.writeFile(savePath, new File(path), new HashMap<String, String>());
            int code = response.code();
            response.close();
            // The SDK does not throw on a refused upload, so the status decides.
            if (code >= 200 && code < 300) {
                return PUBLIC_URL + savePath;
            }
            Logs.addTxtLog(tag, "upload " + savePath + " failed: " + code);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        return "";
    }
}
