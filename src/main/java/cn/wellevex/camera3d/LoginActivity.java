/*
 * Collects a phone number and password, checks them locally, and sends a login request on a worker
 * thread with the password passed through Md5.encrypt. On a "success" reply, the returned userid
 * and tel go into StaticClass and into settingHelper, and the screen closes. Otherwise the
 * server's reason is shown. Two links open the registration and password-recovery screens.
 * onResume closes this screen whenever StaticClass.checkLogin() reports a login, so it never stays
 * open over an existing session.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.DataLoad;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.Md5;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            edt_tel = (EditText) this.findViewById(R.id.edt_tel);
            edt_password = (EditText) this.findViewById(R.id.edt_password);

            btn_login = (TextView) this.findViewById(R.id.btn_login);
            btn_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final String tel = edt_tel.getText().toString();
                        // An empty field is rejected first, so the format message appears only for
                        // text that was actually entered.
                        if (tel.equalsIgnoreCase("")) {
                            MessageBox("请输入手机号码");
                            return;
                        }
                        // IsMobile comes from BaseActivity and decides which numbers count as
                        // valid.
                        if (!IsMobile(tel)) {
                            MessageBox("请输入正确的手机号码");
                            return;
                        }
                        // An empty password stops here before any request is made.
                        final String password = edt_password.getText().toString();
                        if (password.equalsIgnoreCase("")) {
                            MessageBox("请输入密码");
                            return;
                        }

                        // The dialog stays up until the reply arrives or the request throws, and
                        // both paths dismiss it.
                        showDialog(mContext, "正在登录");
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    DataLoad load = new DataLoad();
                                    // The phone number goes as typed, but the password goes only
                                    // as the Md5.encrypt result.
                                    load.postData("func=login&tel=" + tel + "&password=" + Md5.encrypt(password), new DataLoad.PostListener() {
                                        @Override
                                        public void Success(String string) {
                                            try {
                                                // The dialog is closed before parsing, so it also
                                                // closes when the reply is malformed or reports
                                                // failure.
                                                dismissDialog();
                                                JSONObject result = new JSONObject(string);
                                                if (result.getString("result").equalsIgnoreCase("success")) {
                                                    // The in-memory values come straight from the reply,
                                                    // not from the typed input, and are also stored
                                                    // through settingHelper under the same keys.
                                                    StaticClass.userid = result.getString("userid");
                                                    StaticClass.tel = result.getString("tel");
                                                    settingHelper.PutSetting("userid", StaticClass.userid);
                                                    settingHelper.PutSetting("tel", StaticClass.tel);
                                                    MessageBox("登录成功");
                                                    // Closing returns to whichever screen opened the
                                                    // login.
                                                    finish();
                                                } else {
                                                    // A failure reply must carry a "reason" field. If it
                                                    // is missing, getString throws and the generic error
                                                    // is shown instead.
                                                    String reason = result.getString("reason");
                                                    MessageBox(reason);
                                                }
                                            } catch (Exception e) {
                                                Logs.addLog(tag, e);
                                                MessageBox("错误");
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Errors thrown before a reply arrives reach this block, which
                                    // closes the dialog itself and shows a generic error.
                                    Logs.addLog(tag, e);
                                    dismissDialog();
                                    MessageBox("错误");
                                }
                            }
                        }.start();

                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            txt_register = (TextView) this.findViewById(R.id.txt_register);
            txt_register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Registration opens on top of this screen, so coming back triggers
                        // onResume and its login check.
                        Intent intent = new Intent(mContext, RegisterActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            txt_forget = (TextView) this.findViewById(R.id.txt_forget);
            txt_forget.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, ForgetActivity.class);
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

    /**
     * Logs.addLog receives this value as the tag for every caught exception in this screen.
     */
    String tag = "LoginActivity";
    EditText edt_tel;
    EditText edt_password;
    TextView btn_login;
    TextView txt_register;
    TextView txt_forget;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // This check runs on every resume, including the first, so an already logged-in user
            // never stays on the form.
            if (StaticClass.checkLogin()) {
                this.finish();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }
}
