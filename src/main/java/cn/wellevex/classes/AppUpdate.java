/*
 * Checks a server for a newer build of the running package and either opens the download link or
 * reports the result in dialogs. check stores the context and mode in static fields, then a worker
 * thread fetches JSON holding a version name, version code and URL, and compares the code with the
 * installed versionCode. In mode 0 a newer build opens the URL directly from the worker thread. In
 * mode 1 the worker posts message 1 (newer build) or 0 (up to date) to handler, which builds the
 * dialogs. Because the context and mode are static, a second call replaces them for any check
 * still running.
 */
package cn.wellevex.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppUpdate {
    static String tag = "AppUpdate";
    static Context mContext;
    /**
     * Mode chosen by the caller: 0 opens the download URL with no dialog, 1 reports every outcome
     * through a dialog, and any other value shows nothing.
     */
    static int type = 0;
    /**
     * Created without a looper argument, so it is bound to the thread that first initializes this
     * class, and the dialogs are built there rather than on the worker thread.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    new AlertDialog.Builder(mContext).setTitle("检查更新").setMessage("暂无更新").
                            setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).
                            create().show();
                    break;
                case 1:
                    // Array order is fixed by check: current version name, new version name,
                    // download URL.
                    final String[] datas = (String[]) msg.obj;
                    new AlertDialog.Builder(mContext).setTitle("检查更新").setMessage("发现新版本：V"+datas[0]+">>V"+datas[1]).
                            setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    openWebbrowser(datas[2]);
                                }
                            }).
                            setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).
                            create().show();
                    break;
                default:
                    break;
            }
        }
    };

    public static void check(Context context, int ntype) {

        mContext = context;
        type = ntype;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get returns an empty string on any network failure, so the JSON parse then
                    // throws and only the log records it; no dialog appears in either mode.
                    String mData = Get("https://admin.appvendor.example/webserver/appupdate.aspx?package=" + mContext.getPackageName());
                    JSONObject objData = new JSONObject(mData);
                    String new_version_name = objData.getString("version_name");
                    // The code arrives as a string and is parsed here; a non-numeric value throws
                    // NumberFormatException, which the catch below logs.
                    int new_version_code = Integer.valueOf(objData.getString("version_code"));
                    String new_url = objData.getString("url");
                    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    String current_version_name = packageInfo.versionName;
                    // Only integer version codes are compared, never the names: a server code of
                    // 12 against an installed 11 counts as an update, whatever the names say.
                    if (new_version_code > packageInfo.versionCode) {
                        if (type == 0) {
                            openWebbrowser(new_url);
                        } else {
                            if (type == 1) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = new String[]{current_version_name, new_version_name, new_url};
                                handler.sendMessage(message);
                            }
                        }
                    } else {
                        if (type == 1) {
                            Message message = new Message();
                            message.what = 0;
                            handler.sendMessage(message);
                        }
                    }
                } catch (Exception ex) {
                    Logs.addLog(tag,ex);
                }
            }
        }).start();
    }

    /**
     * Reads the whole response into memory in 1 KB chunks and decodes it as UTF-8. Any exception,
     * including the IOException getInputStream throws for an HTTP error status, is logged and
     * yields an empty string. The 10-second limit applies only to connecting.
     */
    private static String Get(String url) {
        String outData = "";
        try {
            URL path = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) path.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len = 0;
            byte[] buf = new byte[1024];
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            byte[] data = baos.toByteArray();
            is.close();
            outData = new String(data, "utf-8");
        } catch (Exception e) {
            Logs.addLog(tag,e);
        }
        return outData;
    }

    /**
     * Fires an ACTION_VIEW intent for the URL; if starting it fails, for example when no app can
     * handle the URL, the exception is logged rather than thrown.
     */
    private static void openWebbrowser(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUrl = Uri.parse(url);
            intent.setData(contentUrl);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logs.addLog(tag,e);
        }
    }
}
