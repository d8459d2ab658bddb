/*
 * Sends form-encoded parameters by POST to a fixed API endpoint on a new thread and gives the
 * UTF-8 response body to a listener.
 */
package cn.wellevex.classes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataLoad {
    String tag = "DataLoad";
    String url = "https://camera3d.appvendor.example/webserver/api.aspx";

    /**
     * Params must already be form-encoded text, because it is written as-is. The listener runs on
     * the worker thread, not the UI thread, and gets the literal string "error" when any step
     * throws, so callers must check for that value before parsing.
     */
    public void postData(final String Params, PostListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    URL path = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) path.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // OutputStreamWriter encodes the parameters with the platform default charset.
                    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                    out.write(Params);
                    out.flush();
                    out.close();
                    // Asking for the input stream completes the request. An HTTP error status
                    // throws here, and the catch turns it into the "error" result.
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len = 0;
                    byte[] buf = new byte[1024];
                    while ((len = is.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    byte[] data = baos.toByteArray();
                    is.close();
                    String Content = new String(data, "utf-8");
                    listener.Success(Content);
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                    listener.Success("error");
                }
            }
        }.start();
    }

    public interface PostListener {
        void Success(String result);
    }
}
