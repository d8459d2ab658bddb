/*
 * Shows the terms screen: two underlined links open the user agreement and the privacy policy in
 * the built-in web screen, and two buttons decide whether the app goes on. Agreeing saves the
 * "policy" setting as "1" and moves to the first screen; disagreeing just closes this screen.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;

public class PolicyActivity extends BaseActivity {
    String tag = "PolicyActivity";
    TextView btn_agree, btn_disagree, txt_content6, txt_content7;
    /**
     * Used only to save the "policy" setting when the user agrees.
     */
    SettingHelper settingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        mContext = PolicyActivity.this;
        settingHelper = new SettingHelper(mContext);
        try {
            txt_content6 = findViewById(R.id.txt_content6);
            // setFlags replaces the paint's whole flag set with just the underline flag, so the
            // text shows as a link.
            txt_content6.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Opens the user agreement page in the in-app web screen.
            txt_content6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://doc.appvendor.example/files/用户协议-3D相机.html");
                        startActivity(intent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            txt_content7 = findViewById(R.id.txt_content7);
            txt_content7.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Opens the privacy policy page in the in-app web screen.
            txt_content7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", "https://doc.appvendor.example/files/隐私协议-3D相机.html");
                        startActivity(intent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            btn_disagree = findViewById(R.id.btn_disagree);
            // Both buttons get the same listener, which tells them apart by view id.
            btn_disagree.setOnClickListener(clickListener);
            btn_agree = findViewById(R.id.btn_agree);
            btn_agree.setOnClickListener(clickListener);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    // Both buttons share this listener: disagree leaves the app, agree continues to the first screen
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Only agreeing stores "policy" as "1", so the policy is shown again next time.
                if (view.getId() == R.id.btn_disagree) {
                    finish();
                    return;
                }
                settingHelper.PutSetting("policy", "1");
                Intent intent = new Intent(mContext, FirstActivity.class);
                startActivity(intent);
                // Finishing after the start means the back key on the first screen does not return
                // here.
                finish();
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
    };
}
