/*
 * Shows a web page whose address comes from the url extra of the starting intent, and copies each
 * page title into txt_title. A WebViewClient keeps navigation inside the view and hands two
 * app-link schemes to other apps. For URLs on one payment host it adds a Referer header, so each
 * such page becomes the referer of the next. Caching is set to prefer stored copies over the
 * network.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends BaseActivity {
    String tag = "WebActivity";
    WebView webview;
    TextView txt_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            webview = findViewById(R.id.webview);
            txt_title = findViewById(R.id.txt_title);

            // getExtras returns null when the intent has no extras. The call on it then throws
            // into the outer catch, which only logs and leaves the view blank.
            Bundle bundle = getIntent().getExtras();
            String url = bundle.getString("url");

            WebSettings settings = webview.getSettings();
            /****************以下为开启缓存功能*************************/
            settings.setJavaScriptEnabled(true);  //允许使用js
            final String cacheDirPath = mContext.getFilesDir().getAbsolutePath() + "/cache/";
            /**
             * LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
             * LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
             * LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
             * LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
             */
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setAppCachePath(cacheDirPath); //设置  Application Caches 缓存目录
            // 500 * 1024 * 1024 is 524,288,000 bytes, which fits in an int before widening to the
            // long parameter.
            settings.setAppCacheMaxSize(500 * 1024 * 1024);//文件阀值,设置缓存大小，我这里为500M
            settings.setAppCacheEnabled(true);//开启  Application Caches 功能
            settings.setDomStorageEnabled(true);//开启 DOM storage API 功能
            settings.setDatabaseEnabled(true);   //开启 database storage API 功能
            // Database storage and the application cache share the same cacheDirPath folder under
            // getFilesDir.
            settings.setDatabasePath(cacheDirPath); //设置    Database Storage API 存储文件目录

            webview.setWebViewClient(new WebViewClient() {
                String referer = "https://manage.payhub.example/";

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        // Links in these two schemes cannot load in a WebView, so they go to an
                        // installed app. If no app handles them, startActivity throws and
                        // returning false lets the WebView attempt the URL itself.
                        if (url.startsWith("weixin://") || url.startsWith("alipays://")) {    //如果是微信或者支付宝协议
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            startActivity(intent);
                            return true;  //注意，此处既是true
                        }
                    } catch (Exception e) {
                        return false;
                    }
                    // Matching URLs are loaded with a Referer of the previous matching URL,
                    // starting from the fixed site root. The field lives in this client object, so
                    // the chain lasts as long as the view.
                    if (url.contains("https://wx.tenpay.com")) {
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", referer);
                        view.loadUrl(url, extraHeaders);
                        referer = url;
                        return true;
                    } else {
                        // Any other URL is loaded into this same view, and the true below tells
                        // the WebView not to load it a second time.
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            webview.loadUrl(url);

            // The chrome client is attached after loadUrl, but loading runs asynchronously, so the
            // first title still arrives here. A null title keeps the previous text.
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    if (title != null) {
                        txt_title.setText(title);
                    }
                }
            });
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }

    }
}
