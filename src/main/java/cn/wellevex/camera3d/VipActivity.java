/*
 * Shows the user's StaticClass.tel value and, on a button click, opens a payment page outside the
 * app. The page's query carries a flag built from a fixed prefix plus that same value, so the
 * label and the request identify the user the same way.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

public class VipActivity extends BaseActivity {
    String tag = "VipActivity";
    TextView btn_vip;
    TextView txt_flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            btn_vip = findViewById(R.id.btn_vip);
            txt_flag = findViewById(R.id.txt_flag);

            // StaticClass.tel is read once here, so a later change shows only when the screen is
            // created again.
            txt_flag.setText("用户标志：" + StaticClass.tel);

            btn_vip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_VIEW with an https URI lets the system choose an app that opens
                        // web links. This screen stays open behind it.
                        String url = "https://manage.payhub.example/payment/PayStart.aspx?flag=camera3d_" + StaticClass.tel + "&product=3D相机&type=1";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }
}
