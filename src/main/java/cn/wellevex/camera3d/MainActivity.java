/*
 * Builds the app's home screen: a grid of tiles that open the feature screens, a user label, a
 * saved-file counter and a demo carousel. Background work (the file count, the demo list, the
 * login refresh) posts numbered messages to the handler field, and only that handler touches the
 * views for those results. On creation the screen also starts a ten-second carousel timer, checks
 * for updates, shows a once-a-day notice and sends an analytics request. On every resume it
 * recounts files and repeats the login.
 */
package cn.wellevex.camera3d;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import cn.wellevex.classes.AppUpdate;
import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.DataLoad;
import cn.wellevex.classes.DemoViewPagerAdapter;
import cn.wellevex.classes.Http;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.VipLoad;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    String tag = "MainActivity";
    TextView txt_user, txt_count, txt_intro, txt_mini;
    LinearLayout layout_gif, layout_delay, layout_scan, layout_camera, layout_video;
    LinearLayout layout_upload, layout_list, layout_setting, layout_disk;
    ViewPager2 viewpager2;
    DemoViewPagerAdapter adapter;
    /**
     * Last demo list delivered through message 1; stays null until the demo request succeeds, and
     * while it is null or empty the carousel timer does not move the pager.
     */
    JSONArray arrayViewPaper;
    SettingHelper settingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = MainActivity.this;
        // Created before the try block because the background threads and the login callback read
        // and write settings through it.
        settingHelper = new SettingHelper(mContext);
        try {
            txt_user = findViewById(R.id.txt_user);
            // The label opens the login screen for logged-out users and the membership screen
            // otherwise, after showing a hint about which frame rate that status unlocks.
            txt_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = null;
                        if (!StaticClass.checkLogin()) {
                            MessageBox("登录用户可以使用中帧率");
                            intent = new Intent(mContext, LoginActivity.class);
                        } else {
                            MessageBox("会员用户可以使用高帧率");
                            intent = new Intent(mContext, VipActivity.class);
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            // Filled in only by message 0 from loadData, with the number of entries in the app's
            // files folder.
            txt_count = findViewById(R.id.txt_count);

            layout_gif = findViewById(R.id.layout_gif);
            layout_delay = findViewById(R.id.layout_delay);
            layout_scan = findViewById(R.id.layout_scan);
            layout_camera = findViewById(R.id.layout_camera);
            layout_video = findViewById(R.id.layout_video);
            layout_upload = findViewById(R.id.layout_upload);
            layout_list = findViewById(R.id.layout_list);
            layout_setting = findViewById(R.id.layout_setting);
            layout_disk = findViewById(R.id.layout_disk);

            // All nine tiles share one listener, which tells them apart by view id.
            layout_gif.setOnClickListener(clickListener);
            layout_delay.setOnClickListener(clickListener);
            layout_scan.setOnClickListener(clickListener);
            layout_camera.setOnClickListener(clickListener);
            layout_video.setOnClickListener(clickListener);
            layout_upload.setOnClickListener(clickListener);
            layout_list.setOnClickListener(clickListener);
            layout_setting.setOnClickListener(clickListener);
            layout_disk.setOnClickListener(clickListener);

            viewpager2 = findViewById(R.id.viewpager2);
            DataLoad dataLoad = new DataLoad();
            // Fetches the demo list for the carousel; a reply that is not a success, or is not
            // valid JSON, leaves the carousel without an adapter.
            dataLoad.postData("func=demo", new DataLoad.PostListener() {
                @Override
                public void Success(String str) {
                    try {
                        JSONObject jsonObj = new JSONObject(str);
                        String result = jsonObj.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            JSONArray arr = jsonObj.getJSONArray("datas");
                            // The array goes to the handler as message 1, so the adapter is built
                            // and attached through the handler rather than inside this callback.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = arr;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            txt_intro = findViewById(R.id.txt_intro);
            txt_intro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the built-in web screen on a fixed introduction page.
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://www.cnblogs.com/example-user/p/15925910.html");
                        startActivity(intent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            txt_mini = findViewById(R.id.txt_mini);
            txt_mini.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens a fixed address in an outside browser through the base class.
                        openWebbrowser("https://ran3.cn/appidWX_APP_ID_PLACEHOLDER");
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            // Order matters: autoLogin copies the stored phone number into StaticClass.tel before
            // iniAnalysis builds its request from that field.
            loadData();
            autoLogin();
            startLoop();
            AppUpdate.check(mContext, 0);
            iniNotice();
            iniAnalysis();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Shows the remote notice at most once per day: the stored "notice" value is compared with
     * today's key, and the request is skipped when they match.
     */
    private void iniNotice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String lastTime = settingHelper.GetSetting("notice");
                    // Today's date in yyyy-MM-dd form with "1" appended; the key changes when the
                    // date does, which lets the notice show again.
                    String nowTime = getDate() + "1";
                    // The null test has to come first; calling equalsIgnoreCase on a null setting
                    // would throw before the compare.
                    if (lastTime == null || lastTime.equalsIgnoreCase("")
                            || !lastTime.equalsIgnoreCase(nowTime)) {
                        String flag = "APP-3D相机-公告";
                        String url = "https://config.appvendor.example/config/data?name=" + URLEncoder.encode(flag, "UTF-8");
                        Http http = new Http();
                        String result = http.getHttpSync(url);
                        JSONObject jsonObj = new JSONObject(result);
                        String re = jsonObj.getString("result");
                        if (re.equalsIgnoreCase("success")) {
                            String title = jsonObj.getString("title");
                            String content = jsonObj.getString("data");
                            // Alert receives title, body and the two button labels in this
                            // order; the empty second label leaves that button out.
                            String[] buttons = new String[4];
                            buttons[0] = title;
                            buttons[1] = content;
                            buttons[2] = "确定";
                            buttons[3] = "";
                            Alert(buttons, null, null);
                            // Saved only after a success reply, so a failed or non-success request
                            // is tried again the next time the screen is created.
                            settingHelper.PutSetting("notice", nowTime);
                        }
                    }

                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        }).start();
    }

    /**
     * Sends one request per screen creation carrying the app name and the device value; the reply
     * is only parsed, so a reply that is not JSON ends up in the log.
     */
    private void iniAnalysis() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String flag = "APP-3D相机";
                    // When no phone number is stored, Java string concatenation writes the text
                    // "null" as the device value.
                    String url = "https://analysis.appvendor.example/analysis/data?name=" + URLEncoder.encode(flag, "UTF-8") + "&device=" + StaticClass.tel;
                    Http http = new Http();
                    String result = http.getHttpSync(url);
                    JSONObject jsonObj = new JSONObject(result);

                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        }).start();
    }

    /**
     * Local calendar date only, with no time part; iniNotice's daily key is built from it.
     */
    private String getDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * Made while the activity is constructed, so it runs its messages on the main thread; worker
     * threads and callbacks send their results here to update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:
                        // Message 0: msg.obj holds the file count from loadData, shown inside
                        // brackets.
                        txt_count.setText("列表[" + msg.obj.toString() + "]");
                        break;
                    case 1:
                        arrayViewPaper = (JSONArray) msg.obj;
                        // The first list creates and attaches the adapter; any later message 1
                        // only calls notifyDataSetChanged on the existing one.
                        if (adapter == null) {
                            adapter = new DemoViewPagerAdapter(mContext, arrayViewPaper, viewpager2);
                            viewpager2.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        // Message 2, sent after a successful login reply: the label shows logged
                        // out, plain user, member with expiry date, or permanent member, tested in
                        // that order.
                        if (!StaticClass.checkLogin()) {
                            txt_user.setText("未登录");
                        } else {
                            if (!StaticClass.checkVip()) {
                                txt_user.setText("普通用户");
                            } else {
                                if (!StaticClass.checkSuperVip()) {
                                    txt_user.setText("普通会员，有效期至：" + StaticClass.effectdate);
                                } else {
                                    txt_user.setText("永久会员");
                                }
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = null;
                // Ids that match no case leave intent null, and nothing starts.
                switch (view.getId()) {
                    case R.id.layout_gif:
                        intent = new Intent(mContext, GifActivity.class);
                        break;
                    case R.id.layout_delay:
                        intent = new Intent(mContext, DelayActivity.class);
                        break;
                    case R.id.layout_scan:
                        intent = new Intent(mContext, ScanActivity.class);
                        break;
                    case R.id.layout_camera:
                        intent = new Intent(mContext, CameraActivity.class);
                        break;
                    case R.id.layout_video:
                        intent = new Intent(mContext, VideoActivity.class);
                        break;
                    case R.id.layout_upload:
                        intent = new Intent(mContext, UploadActivity.class);
                        break;
                    case R.id.layout_list:
                        intent = new Intent(mContext, ListActivity.class);
                        break;
                    case R.id.layout_setting:
                        // The settings screen needs a login; logged-out users get a message and
                        // are sent to the login screen.
                        if (!StaticClass.checkLogin()) {
                            MessageBox("需要登录");
                            intent = new Intent(mContext, LoginActivity.class);
                        } else {
                            intent = new Intent(mContext, SettingActivity.class);
                        }
                        break;
                    case R.id.layout_disk:
                        intent = new Intent(mContext, DiskActivity.class);
                        break;
                }
                if (intent != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
    };

    /**
     * Every ten seconds, moves the carousel forward one page, then schedules the next run, so each
     * call makes a new Handler for a single delayed post.
     */
    private void startLoop() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop ends with the screen.
                if (isDestroyed()) {
                    return;
                }
                if (arrayViewPaper != null && arrayViewPaper.length() > 0) {
                    viewpager2.setCurrentItem(viewpager2.getCurrentItem() + 1);
                }
                // The loop reschedules itself while the screen lives, even while the carousel is
                // empty.
                startLoop();
            }
        }, 10000);
    }

    /**
     * Counts what is in the app's external "files" folder on a worker thread and reports the count
     * to the handler as message 0.
     */
    private void loadData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // getExternalFilesDir can return null when external storage is unavailable;
                    // the exception that follows is caught and logged, and the counter keeps its
                    // old text.
                    String path = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
                    File file = new File(path);
                    if (!file.exists()) {
                        // Makes the folder on first run, so the count starts at 0 instead of
                        // failing.
                        file.mkdirs();
                    }
                    // listFiles counts subfolders as well as files, and a null result also lands
                    // in the catch.
                    File[] lstFiles = new File(path).listFiles();
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = lstFiles.length;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        }.start();
    }

    /**
     * Loads the stored user id and phone number into StaticClass, then, if checkLogin passes, asks
     * the server for membership status and saves the reply.
     */
    private void autoLogin() {
        try {
            // These reads run before every checkLogin test on this screen, so the login test uses
            // the values saved in settings.
            StaticClass.userid = settingHelper.GetSetting("userid");
            StaticClass.tel = settingHelper.GetSetting("tel");
            if (!StaticClass.checkLogin()) {
                txt_user.setText("未登录");
            } else {
                //start login
                String deviceid = settingHelper.GetSetting("device");
                // The first login on this install creates a device id from the current time in
                // milliseconds and saves it, so later logins send the same value.
                if (deviceid == null || deviceid.equalsIgnoreCase("")) {
                    deviceid = String.valueOf(new Date().getTime());
                    settingHelper.PutSetting("device", deviceid);
                }
                VipLoad vipLoad = new VipLoad();
                // The login flag is "camera3d_" followed by the stored phone number.
                String flag = "camera3d_" + StaticClass.tel;
                String url = "func=login&flag=" + flag + "&device=" + deviceid;
                vipLoad.vipData(url, new VipLoad.VipListener() {
                    @Override
                    public void Success(String str) {
                        try {
                            JSONObject jsonObj = new JSONObject(str);
                            String result = jsonObj.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                // The three status values are kept in StaticClass for this run and
                                // also saved in settings, then message 2 redraws the user label
                                // from them.
                                StaticClass.vip = jsonObj.getString("isvip");
                                StaticClass.supervip = jsonObj.getString("issuper");
                                StaticClass.effectdate = jsonObj.getString("effectdate");
                                settingHelper.PutSetting("vip", StaticClass.vip);
                                settingHelper.PutSetting("supervip", StaticClass.supervip);
                                settingHelper.PutSetting("effectdate", StaticClass.effectdate);
                                Message msg = new Message();
                                msg.what = 2;
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            Logs.addLog(tag, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    protected void onResume() {
        // Runs after onCreate as well, so on a fresh start the file count and the login request
        // both happen twice.
        super.onResume();
        try {
            loadData();
            autoLogin();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            //设置提示框的内容和标题
            builder.setMessage("确定要退出吗?").
                    setTitle("提示");
            //设置确定按钮
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            //设置取消按钮
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            //生成一个alertDialog对象
            AlertDialog dialog = builder.create();
            //显示提示框
            dialog.show();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }
}
