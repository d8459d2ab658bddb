/*
 * Registers a new account from a phone number and a password. Input is checked on the UI thread,
 * then a background thread posts the request with the password passed through Md5.encrypt. The
 * callback parses a JSON reply; on success it stores userid and tel in StaticClass and the
 * settings, then closes. onResume closes the screen whenever StaticClass.checkLogin already
 * passes.
 */
package cn.wellevex.camera3d;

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

public class RegisterActivity extends BaseActivity
{
	String tag="RegisterActivity";
	EditText edt_tel,edt_password;
	TextView btn_register;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		mContext=RegisterActivity.this;
		settingHelper=new SettingHelper(mContext);
		
		try 
		{
			edt_tel=(EditText)findViewById(R.id.edt_tel);
			edt_password=(EditText)findViewById(R.id.edt_password);
			btn_register=(TextView)findViewById(R.id.btn_register);
			btn_register.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					try 
					{
						// The checks run in order: empty phone, phone format, empty password. Each
						// one shows a message and returns before the progress dialog appears.
						final String tel=edt_tel.getText().toString();
						if(tel.equalsIgnoreCase(""))
						{
							MessageBox("请输入手机号码");
							return;
						}
						if(!IsMobile(tel))
						{
							MessageBox("请输入正确的手机号码");
							return;
						}
						final String password=edt_password.getText().toString();
						if(password.equalsIgnoreCase(""))
						{
							MessageBox("请输入密码");
							return;
						}
						
						// This dialog is dismissed first thing in the Success callback, before the
						// reply is parsed.
						showDialog(mContext,"正在注册");
						new Thread()
						{
							public void run() 
							{
								super.run();
								try 
								{
									DataLoad dl = new DataLoad();
									// A form-style body: tel goes in as typed, and password goes
									// in as its Md5.encrypt result.
									String parm="func=register";
									parm+="&tel="+tel;
									parm+="&password="+Md5.encrypt(password);
									dl.postData(parm,new DataLoad.PostListener()
									{
										public void Success(String result) 
										{
											try
											{
												dismissDialog();
												JSONObject json=new JSONObject(result);
												// The reply must hold "result". Any value other than
												// "success", in any letter case, shows the server's
												// "reason" text instead.
												if(json.getString("result").equalsIgnoreCase("success"))
												{
													StaticClass.userid=json.getString("userid");
													StaticClass.tel=json.getString("tel");
													// Stored in the settings as well as StaticClass, so
													// the values outlive this process.
													settingHelper.PutSetting("userid",StaticClass.userid);
													settingHelper.PutSetting("tel",StaticClass.tel);
													MessageBox("注册成功");
													finish();
												}
												else
												{
													MessageBox(json.getString("reason"));
												}
											}
											catch (Exception e)
											{
												Logs.addLog(tag,e);
												// A reply that is not valid JSON or lacks an
												// expected key ends up here.
												MessageBox("错误");
											}
										}
									});
								} 
								catch (Exception e) 
								{
									Logs.addLog(tag,e);
								}
							}
						}.start();
					} 
					catch (Exception e) 
					{
						Logs.addLog(tag,e);
					}
				}
			});
		} 
		catch (Exception e) 
		{
			Logs.addLog(tag,e);
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		try 
		{
			// Closes registration whenever the screen comes back while a login is already in
			// place.
			if(StaticClass.checkLogin())
			{
				finish();
			}
		} 
		catch (Exception e) 
		{
			Logs.addLog(tag,e);
		}
	}
}
