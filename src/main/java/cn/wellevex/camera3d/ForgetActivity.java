/*
 * Hands typed text to the device's messaging app. After an empty check, the send button builds an
 * ACTION_SENDTO intent for a fixed recipient with the text as the message body. Nothing is sent by
 * this app itself; the messaging app takes over from there.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;

public class ForgetActivity extends BaseActivity {


    String tag = "ForgetActivity";
    TextView btn_sent;
    EditText edt_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        mContext=this;
        settingHelper=new SettingHelper(mContext);

        try {

            edt_password= (EditText) findViewById(R.id.edt_password);

            btn_sent= (TextView) findViewById(R.id.btn_sent);
            btn_sent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String password=edt_password.getText().toString();
                        // Only an empty field is refused; any other text is passed on exactly as
                        // typed.
                        if(password.equalsIgnoreCase(""))
                        {
                            MessageBox("请输入密码");
                            return;
                        }

                        // The smsto scheme picks an SMS app, and sms_body is the extra such apps
                        // read to prefill the message. If no app can handle it, startActivity
                        // throws ActivityNotFoundException, which the catch logs.
                        Intent smsIntent = new Intent();
                        smsIntent.setAction(Intent.ACTION_SENDTO);
                        smsIntent.setData(Uri.parse("smsto:10000000000"));
                        smsIntent.putExtra("sms_body", password);
                        startActivity(smsIntent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }//end onClick
            });

        }catch (Exception ex)
        {
            Logs.addLog(tag,ex);
        }
    }
}
