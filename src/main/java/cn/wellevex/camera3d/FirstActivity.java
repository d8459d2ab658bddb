/*
 * Runs the full-screen splash screen, with a logo spinning while the app decides where to go. If
 * the stored policy setting is not "1", the policy screen opens instead and this one closes.
 * Otherwise, on Android 6.0 and later, the listed permissions are checked or requested through
 * EasyPermissions. A grant, or an older Android version, starts a three-second countdown whose
 * finish opens MainActivity. The countdown field also marks that this jump has begun, and
 * onRestart and onDestroy both depend on it.
 */
package cn.wellevex.camera3d;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class FirstActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    TextView txt_delay;
    ImageView img_logo;
    String tag = "FirstActivity";
    /**
     * Declared again here, so this field hides the settingHelper inherited from BaseActivity;
     * onCreate assigns and reads this class's own field.
     */
    SettingHelper settingHelper;

    //权限请求码
    public int permissionCode = 1;

    AlertDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_first);
        mContext = this;
        // Logs keeps a static context, and this launch screen is where it gets set.
        Logs.mContext = this.mContext;
        settingHelper = new SettingHelper(mContext);

        try {
            txt_delay = (TextView) findViewById(R.id.txt_delay);

            img_logo = (ImageView) findViewById(R.id.img_logo);
            // One turn per 1000 ms, repeated without end while the view is shown.
            setRoateAnimation(img_logo, 1000);

            // Any value other than "1", including an unset one, sends the user to the policy
            // screen; the return skips the permission step entirely.
            if (!settingHelper.GetSetting("policy").equalsIgnoreCase("1")) {
                Intent it = new Intent(mContext, PolicyActivity.class);
                startActivity(it);
                this.finish();
                return;
            }

            // Runtime permissions start at API 23; below that they are granted at install, so the
            // countdown can start at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermission();
            } else {
                jump();
            }

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * 设置元素属性,进行旋转动画
     *
     * @param iv       要操作的元素
     * @param duration 一圈的时间
     */
    private static void setRoateAnimation(View iv, int duration) {
        // Pivot at 0.5 of the view's own width and height, so the logo spins about its centre.
        RotateAnimation ra = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setInterpolator(new LinearInterpolator());// 设置插值器
        ra.setDuration(duration);// 一圈的时间
        ra.setRepeatCount(Animation.INFINITE);// 动画循环次数
        ra.setFillAfter(true);// 停留在动画结束的位置
        ra.setStartOffset(10);
        // setAnimation only attaches the animation to the view; it runs once the view is drawn.
        iv.setAnimation(ra);
    }

    /**
     * Reached from onCreate below API 23, from requestPermission when every permission is already
     * held, and from onPermissionsGranted.
     */
    private void jump() {
        try {

            // 创建CountDownTimer对象：
            mCountDownTimer = new MyCountDownTimer(3000, 1000);
            mCountDownTimer.start();

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Null until jump runs, and never reset afterwards.
     */
    MyCountDownTimer mCountDownTimer;

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the system settings after a denial: the permissions are checked again.
        if (mCountDownTimer == null) {
            requestPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving during the countdown must not open the home screen later.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            try {
                // Finishing after startActivity removes the splash from the back stack, so Back
                // from the home screen does not return here.
                Intent it = new Intent(mContext, MainActivity.class);
                startActivity(it);
                FirstActivity.this.finish();
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                // Integer division truncates, so 2999 ms remaining shows as 2s.
                txt_delay.setText(millisUntilFinished / 1000 + "s");
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }
    }

    public void requestPermission() {
        try {
            // INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install, so the
            // system prompt in practice asks for camera and storage.
            String[] permissions = new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_NETWORK_STATE
            };
            // hasPermissions is true only when every listed permission is held; otherwise the
            // system prompt is shown after the rationale text, and the answer returns through
            // onRequestPermissionsResult.
            if (EasyPermissions.hasPermissions(FirstActivity.this, permissions)) {
                this.jump();
            } else {
                // 请求权限
                EasyPermissions.requestPermissions(FirstActivity.this, "应用需要进行权限授权", permissionCode, permissions);
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 将请求结果传递EasyPermission库处理
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // EasyPermissions sorts the answers and calls onPermissionsGranted and/or
            // onPermissionsDenied on this activity, which implements PermissionCallbacks.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, FirstActivity.this);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        try {
            // Only the request code used in requestPermission starts the countdown.
            if (requestCode == permissionCode) {
                this.jump();
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        try {

            // The dialog is built once and reused. A denial never starts the countdown, so the app
            // stays on this screen until onRestart finds the permissions granted.
            if (dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("当前应用缺少权限,请去设置界面打开\n打开之后按两次返回键可回到该应用");

                // Cancel only closes the dialog, and the app waits on this screen.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Opens this app's details page in system settings so the permissions
                            // can be turned on by hand; coming back from there triggers onRestart.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            Logs.addLog(tag, e);
                        }
                    }
                });
                dialog = builder.create();
            }//end if
            dialog.show();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }
}
