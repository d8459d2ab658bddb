/*
 * Settings screen that routes eight menu rows through one shared click listener to the VIP, web,
 * about and update screens, or to signing out and clearing cached files. Signing out blanks the
 * user fields on StaticClass and stores the blank userid and tel through settingHelper. Cache
 * clearing asks for confirmation, then runs on a background thread that recursively deletes three
 * folders under the app's external files directory. The header image and the user tag both open
 * the VIP screen.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wellevex.classes.AppUpdate;
import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.File;

public class SettingActivity extends BaseActivity {
    LinearLayout layout_menu1, layout_menu2, layout_menu3,
            layout_menu4, layout_menu5, layout_menu6, layout_menu7, layout_menu8;
    TextView txt_flag;
    String tag = "IntroActivity";
    ImageView img_head;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        // All lookups and listeners share one try, so an exception part way through leaves the
        // later views unbound and is only logged.
        try {
            layout_menu1 = (LinearLayout) findViewById(R.id.layout_menu1);
            layout_menu2 = (LinearLayout) findViewById(R.id.layout_menu2);
            layout_menu3 = (LinearLayout) findViewById(R.id.layout_menu3);
            layout_menu4 = (LinearLayout) findViewById(R.id.layout_menu4);
            layout_menu5 = (LinearLayout) findViewById(R.id.layout_menu5);
            layout_menu6 = (LinearLayout) findViewById(R.id.layout_menu6);
            layout_menu7 = (LinearLayout) findViewById(R.id.layout_menu7);
            layout_menu8 = (LinearLayout) findViewById(R.id.layout_menu8);

            layout_menu1.setOnClickListener(clickListener);
            layout_menu2.setOnClickListener(clickListener);
            layout_menu3.setOnClickListener(clickListener);
            layout_menu4.setOnClickListener(clickListener);
            layout_menu5.setOnClickListener(clickListener);
            layout_menu6.setOnClickListener(clickListener);
            layout_menu7.setOnClickListener(clickListener);
            layout_menu8.setOnClickListener(clickListener);

            img_head = findViewById(R.id.img_head);
            img_head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent mIntent = new Intent(mContext, VipActivity.class);
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            txt_flag = findViewById(R.id.txt_flag);
            // Shows StaticClass.tel as the user tag; after sign-out it is an empty string.
            txt_flag.setText("用户标志：" + StaticClass.tel);
            txt_flag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent mIntent = new Intent(mContext, VipActivity.class);
                        startActivity(mIntent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * As a field initializer this listener exists before onCreate runs, but it reads mContext and
     * settingHelper only on click, after onCreate has set them.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Intent intent = null;
                // Rows that open a screen only set intent here and the single startActivity after
                // the switch launches it; rows 6, 7 and 8 act directly and leave intent null.
                switch (view.getId()) {
                    case R.id.layout_menu1://权限升级

                        intent = new Intent(mContext, VipActivity.class);
                        break;

                    case R.id.layout_menu2://用户协议
                        intent = new Intent(mContext, WebActivity.class);
                        // WebActivity receives the page address in the "url" extra.
                        intent.putExtra("url", "https://docs.example/files/用户协议-3D相机.html");
                        break;
                    case R.id.layout_menu3://隐私权政策
                        intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://docs.example/files/隐私协议-3D相机.html");
                        break;
                    case R.id.layout_menu4://意见反馈
                        intent = new Intent(mContext, WebActivity.class);
                        // The feedback page receives StaticClass.tel as its flag value, which is
                        // empty after sign-out.
                        intent.putExtra("url", "https://feedback.example/app/callback/index.aspx?flag=" + StaticClass.tel + "&product=3D相机");
                        break;
                    case R.id.layout_menu5://关于本软件
                        intent = new Intent(mContext, AboutActivity.class);
                        break;
                    case R.id.layout_menu6://检测版本
                        AppUpdate.check(mContext, 1);
                        break;
                    case R.id.layout_menu7://安全退出
                        // All five in-memory user fields are blanked, while only userid and tel
                        // are written to settings.
                        StaticClass.userid = "";
                        StaticClass.tel = "";
                        StaticClass.vip = "";
                        StaticClass.supervip = "";
                        StaticClass.effectdate = "";
                        settingHelper.PutSetting("userid", StaticClass.userid);
                        settingHelper.PutSetting("tel", StaticClass.tel);
                        MessageBox("退出登录");
                        finish();
                        break;
                    case R.id.layout_menu8://清除缓存
                        String msg[] = new String[]{"清除缓存", "是否删除所有缓存文件？", "立即删除", "暂不删除"};
                        Alert(msg, new AlertListener() {
                            @Override
                            public void Success() {
                                // Deletion runs on a background thread; the completion message is
                                // shown after all three folders have been processed.
                                Thread t1 = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // DeleteAllFiles also removes the folder itself, so
                                            // "caches", "frames" and "files" are deleted outright
                                            // rather than emptied.
                                            String cachePath = mContext.getExternalFilesDir("caches").getAbsolutePath() + "/";
                                            DeleteAllFiles(cachePath);
                                            String framePath = mContext.getExternalFilesDir("frames").getAbsolutePath() + "/";
                                            DeleteAllFiles(framePath);
                                            String filesPath = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
                                            DeleteAllFiles(filesPath);
                                            MessageBox("删除完成");
                                        } catch (Exception e) {
                                            Logs.addLog(tag, e);
                                        }
                                    }
                                });
                                t1.start();
                            }
                        }, null);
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
     * Depth-first: children go before their directory, since File.delete fails on a non-empty
     * directory. A path that does not exist matches neither branch and is skipped; each call has
     * its own catch, so a failure in one child is logged and the remaining siblings are still
     * processed.
     */
    private void DeleteAllFiles(String path) {
        try {
            File file = new File(path);
            if (file.isDirectory()) {
                String[] files = file.list();
                for (int i = 0; i < files.length; i++) {
                    // list() returns bare names, so resolve them against the directory
                    DeleteAllFiles(new File(file, files[i]).getPath());
                }
                file.delete();
            } else if (file.isFile() && file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }
}
