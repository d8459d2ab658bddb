/*
 * Shows the about screen. It reads the installed app's version name from the package manager into
 * one text view. It also underlines a second text view and makes it open a web page through the
 * inherited openWebbrowser when tapped. Any exception during setup or during the tap is only
 * logged under the tag, so a missing view leaves the screen partly filled instead of closing it.
 */
package cn.wellevex.camera3d;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;

public class AboutActivity extends BaseActivity {

    String tag = "IntroActivity";
    TextView txt_version,txt_other;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        mContext=this;
        settingHelper=new SettingHelper(mContext);

        try {

            txt_version= (TextView) findViewById(R.id.txt_version);

            PackageManager  packageManager=mContext.getPackageManager();
            // Flags 0 asks for no extra package details, since only versionName is read. If the
            // lookup throws NameNotFoundException, the outer catch logs it and the version text
            // stays as the layout set it.
            PackageInfo packageInfo=packageManager.getPackageInfo(mContext.getPackageName(),0);
            txt_version.setText("当前版本："+ "V"+packageInfo.versionName);

            txt_other= (TextView) findViewById(R.id.txt_other);
            txt_other.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            txt_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openWebbrowser("https://studio-site.example/app");
                    }catch (Exception ex)
                    {
                        Logs.addLog(tag,ex);
                    }
                }
            });

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }
}
