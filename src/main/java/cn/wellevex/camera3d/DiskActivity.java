/*
 * Runs a full-screen camera preview that records one frame per fixed interval over one turntable
 * period, then opens PreviewActivity. The SurfaceHolder callbacks drive the camera: surfaceCreated
 * opens it, surfaceChanged runs initCamera to choose sizes, register this activity as preview
 * callback and start the preview, and surfaceDestroyed releases it. While isRecoding is true,
 * onPreviewFrame hands at most one frame per FRAME_PERIOD milliseconds to a new FrameThread and
 * counts it. stopRecorder then waits on a worker thread until StaticClass.bitmapInfos holds that
 * many entries before moving on. A status thread feeds the main-thread handler, whose label
 * updates also serve as the start state that the record button reads.
 */
package cn.wellevex.camera3d;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.FrameFileCache;
import cn.wellevex.classes.FrameThread;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SensorControler;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own SurfaceHolder.Callback, registered in init, and as its own
 * Camera.PreviewCallback, registered in initCamera, so surface events and preview frames both come
 * back to the methods below.
 */
public class DiskActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
        String tag = "DiskActivity";
        /**
         * Index given to Camera.open. It is 0 unless onCreate finds a stored cameraId, and the
         * switch button replaces it with the index it selects.
         */
        int cameraId = 0;
        Camera myCamera = null;
        SurfaceView surfaceview;
        SurfaceHolder surfaceHolder;
        /**
         * Set true on touch down and false on touch up or when an autofocus pass reports back.
         */
        boolean isFocus = false;
        /**
         * True from a startPreview until the next stopPreview; onPause, onResume, onDestroy and
         * surfaceDestroyed read or clear it so the two calls are not repeated on the same camera.
         */
        boolean isPreview = false;
        /**
         * Gates frame capture and the status thread's timer message. Only startRecorder sets it
         * and only stopRecorder clears it.
         */
        boolean isRecoding = false;
        /**
         * Minimum milliseconds between accepted preview frames. It stays 100 until the record
         * button computes period divided by frame limit; the volume-key path records with whatever
         * value is current at that moment.
         */
        float FRAME_PERIOD = 100.0f;
        /**
         * Time the last frame was accepted. Its start value of 0 lets the very first frame after
         * recording begins pass the interval check.
         */
        long lastTime = 0;
        /**
         * Holds the gap computed for the most recent frame checked in onPreviewFrame.
         */
        long timeDiff = 0;
        /**
         * Set just before startRecorder on both start paths; the status thread subtracts it from
         * the current time to build the elapsed label.
         */
        Date startDate;
        /**
         * Both counters are reset to 0 by startRecorder and raised together for each accepted
         * frame. frameIndex is handed to each FrameThread as its position; frameCount is what
         * stopRecorder compares with the map size.
         */
        int frameIndex = 0;
        int frameCount = 0;
        /**
         * Cached preview size of the current camera. initCamera sets it back to null and
         * onPreviewFrame reads it again from the camera.
         */
        Camera.Size previewSize = null;
        /**
         * Obtained through getInstance; its focus listener and onStart are set up in onCreate and
         * onStop runs in onDestroy.
         */
        SensorControler sensorControler;
        ImageView btn_flash;
        ImageView btn_turn;
        TextView txt_time;
        TextView txt_fps;
        TextView txt_disk;
        TextView btn_camera;
        /**
         * Screen size in pixels measured once in onCreate; screenWidth sets the surface height in
         * setSurfaceViewSize.
         */
        int screenWidth = 0;
        int screenHeight = 0;
        SettingHelper settingHelper;

        /**
         * Built with the no-argument constructor while the activity is created, so it is bound to
         * the main thread's Looper and the status thread and onPreviewFrame can post here to
         * change views. Message code 1 carries an mm:ss string, 2 follows each accepted frame, 0
         * is the idle refresh.
         */
        Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        try {
                                switch (msg.what) {
                                        // The text for code 1 was already formatted by GetTime on
                                        // the status thread.
                                        case 1:
                                                txt_time.setText(msg.obj.toString());
                                                break;
                                        case 2:
                                                // Shows the number of map entries plus one under the
                                                // recording label; the size is read when the message
                                                // is handled, not when the frame was taken.
                                                btn_camera.setText("正在录制\r\n" + (StaticClass.bitmapInfos.size() + 1));
                                                break;
                                        case 0:
                                                // An empty map means no frames are held, so both
                                                // labels return to their start values. The record
                                                // button begins a recording only while its text
                                                // equals that start label, so this refresh is what
                                                // re-enables it.
                                                if (StaticClass.bitmapInfos.size() == 0) {
                                                        txt_time.setText("00:00");
                                                        btn_camera.setText("点击开始");
                                                } else {
                                                        // A non-empty map keeps the finished label, which
                                                        // the record button does not accept as a start.
                                                        btn_camera.setText("录制完成");
                                                }
                                                break;
                                }
                        } catch (Exception e) {
                                Logs.addLog(tag, e);
                        }
                }
        };

        /**
         * Passed to every autoFocus call in this activity; its only effect is to clear isFocus
         * once a focus pass ends, whether it succeeded or not.
         */
        Camera.AutoFocusCallback AutoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                        isFocus = false;
                }
        } ;

        /**
         * Picture size (width1, height1) and preview size (width2, height2) chosen by initCamera
         * for the current camera.
         */
        int width1 = 0, height1 = 0;
        int width2 = 0, height2 = 0;
        /**
         * Becomes true once initCamera has started a preview and is never set back, so onPause and
         * onResume act only after the first camera setup.
         */
        boolean isReady = false;
        /**
         * Copies of the chosen preview size used by setSurfaceViewSize to derive the surface
         * height.
         */
        int previewWidth = 0;
        int previewHeight = 0;

        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_disk);
                mContext = this;
                settingHelper = new SettingHelper(mContext);
                try {
                        // Keeps the screen on and hides the status bar for the whole time this
                        // activity is shown.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        getWindow().setFormat(PixelFormat.TRANSLUCENT);
                        // Screen metrics are read once here; a later rotation does not refresh
                        // screenWidth or screenHeight.
                        Display display = getWindowManager().getDefaultDisplay();
                        DisplayMetrics metrics = new DisplayMetrics();
                        display.getMetrics(metrics);
                        screenWidth = metrics.widthPixels;
                        screenHeight = metrics.heightPixels;

                        // On first run no position is stored, so 1 is saved; 1 is also the value
                        // the switch button stores after moving to a back-facing camera, and
                        // cameraId stays 0 in that case.
                        if (settingHelper.GetSetting("cameraPosition").equalsIgnoreCase("")) {
                                StaticClass.cameraPosition = 1;
                                settingHelper.PutSetting("cameraPosition", "1");
                        } else {
                                StaticClass.cameraPosition = Integer.parseInt(settingHelper.GetSetting("cameraPosition"));
                        }
                        // An empty stored cameraId leaves cameraId at 0; a stored value is parsed
                        // and used by the next Camera.open.
                        if (!settingHelper.GetSetting("cameraId").equalsIgnoreCase("")) {
                                cameraId = Integer.parseInt(settingHelper.GetSetting("cameraId"));
                        }

                        // The sensor controller's focus callback runs an autofocus pass through
                        // focus(). onStart here is matched by onStop in onDestroy.
                        sensorControler = SensorControler.getInstance(mContext);
                        sensorControler.setCameraFocusListener(new SensorControler.CameraFocusListener() {
                                @Override
                                public void onFocus() {
                                        focus(AutoFocusCallback);
                                }
                        });
                        sensorControler.onStart();

                        surfaceview = (SurfaceView) this.findViewById(R.id.surfaceview);
                        {
                                btn_turn = (ImageView) findViewById(R.id.btn_turn);
                                // Switches between front and back cameras while the preview is
                                // running, then saves the new position and camera index.
                                btn_turn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {
                                                        Camera.CameraInfo info = new Camera.CameraInfo();
                                                        int numCameras = Camera.getNumberOfCameras();
                                                        // Walks camera indices and stops at the first one
                                                        // whose facing matches the side being switched to;
                                                        // if no camera has that facing, the loop ends and
                                                        // nothing changes.
                                                        for (int i = 0; i < numCameras; i++) {
                                                                Camera.getCameraInfo(i, info);
                                                                // Position 1 moves to a front-facing camera and
                                                                // stores 0; any other value moves to a back-facing
                                                                // camera and stores 1.
                                                                if (StaticClass.cameraPosition == 1) {
                                                                        MessageBox("前置摄像头");
                                                                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                                                                cameraId = i;
                                                                                try {
                                                                                        // The old camera is detached from the surface and
                                                                                        // from the preview callback before it is stopped and
                                                                                        // released, so no more frames from it reach
                                                                                        // onPreviewFrame, and it is released before the new
                                                                                        // index is opened.
                                                                                        myCamera.setPreviewDisplay(null);
                                                                                        myCamera.setPreviewCallback(null);
                                                                                        myCamera.stopPreview();
                                                                                        myCamera.lock();
                                                                                        myCamera.release();
                                                                                        myCamera = null;
                                                                                        // If Camera.open throws, the outer catch only logs
                                                                                        // it and the saved position and camera index stay as
                                                                                        // they were.
                                                                                        myCamera = Camera.open(cameraId);
                                                                                        myCamera.setPreviewDisplay(surfaceHolder);
                                                                                } catch (IOException exception) {
                                                                                        Logs.addLog(tag, exception);
                                                                                }
                                                                                // initCamera chooses sizes for the new camera,
                                                                                // registers the preview callback again and starts
                                                                                // the preview; it catches its own errors, so the
                                                                                // settings below are saved even if it fails.
                                                                                initCamera();//得到摄像头的参数，初始化必要的数据
                                                                                StaticClass.cameraPosition = 0;
                                                                                settingHelper.PutSetting("cameraPosition", String.valueOf(StaticClass.cameraPosition));
                                                                                settingHelper.PutSetting("cameraId", String.valueOf(cameraId));
                                                                                break;
                                                                        }
                                                                } else {
                                                                        MessageBox("后置摄像头");
                                                                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                                                                cameraId = i;
                                                                                try {
                                                                                        // Same teardown order as the front-facing branch,
                                                                                        // here ending with a back-facing camera opened on
                                                                                        // the same surface.
                                                                                        myCamera.setPreviewDisplay(null);
                                                                                        myCamera.setPreviewCallback(null);
                                                                                        myCamera.stopPreview();
                                                                                        myCamera.lock();
                                                                                        myCamera.release();
                                                                                        myCamera = null;
                                                                                        myCamera = Camera.open(cameraId);
                                                                                        myCamera.setPreviewDisplay(surfaceHolder);
                                                                                } catch (IOException exception) {
                                                                                        Logs.addLog(tag, exception);
                                                                                }
                                                                                initCamera();//得到摄像头的参数，初始化必要的数据
                                                                                StaticClass.cameraPosition = 1;
                                                                                settingHelper.PutSetting("cameraPosition", String.valueOf(StaticClass.cameraPosition));
                                                                                settingHelper.PutSetting("cameraId", String.valueOf(cameraId));
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                });
                        }
                        {
                                btn_flash = (ImageView) findViewById(R.id.btn_flash);
                                btn_flash.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {
                                                        Camera.Parameters params;
                                                        // Flash state is read from the live parameters each
                                                        // time, so the toggle follows what the camera
                                                        // reports rather than a stored field.
                                                        params = myCamera.getParameters();
                                                        // Only torch and off are swapped; any other flash
                                                        // mode falls through and the unchanged parameters
                                                        // are applied again.
                                                        switch (params.getFlashMode()) {
                                                                case Camera.Parameters.FLASH_MODE_TORCH:
                                                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                                                        MessageBox("闪光灯关闭");
                                                                        break;
                                                                case Camera.Parameters.FLASH_MODE_OFF:
                                                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                                                        MessageBox("闪光灯常亮");
                                                                        break;

                                                        }
                                                        myCamera.setParameters(params);
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                });
                        }
                        {
                               btn_camera = (TextView) findViewById(R.id.btn_camera);
                                btn_camera.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {

                                                        // The button's text acts as its state: only the
                                                        // start label begins a recording, and any other
                                                        // text, including the recording and finished labels,
                                                        // is answered with a wait message.
                                                        if (btn_camera.getText().toString().equalsIgnoreCase("点击开始")) {
                                                                // Frame limit per recording by tier: 12 for guests,
                                                                // 24 for logged-in users, 36 for members.
                                                                int MaxCamera = !StaticClass.checkLogin() ? 12 : StaticClass.checkVip() ? 36 : 24;
                                                                // disk_time is the period in seconds; onCreate
                                                                // stores 30 when it is empty, so a value is present
                                                                // here.
                                                                int times = Integer.parseInt(settingHelper.GetSetting("disk_time"));
                                                                int mils = times * 1000;
                                                                // Both operands are int, so the period is truncated
                                                                // before it becomes a float. Example: 30 s gives
                                                                // 30000 ms; 30000 / 36 = 833, / 24 = 1250, / 12 =
                                                                // 2500.
                                                                FRAME_PERIOD = (mils / MaxCamera);
                                                                startDate = new Date(System.currentTimeMillis());
                                                                startRecorder();
                                                                // Ends the recording after one full period. The
                                                                // runnable runs on the main thread, sets the
                                                                // finished label and calls stopRecorder, which
                                                                // returns at once if the volume key already stopped
                                                                // it.
                                                                new Handler().postDelayed(new Runnable() {
                                                                        public void run() {
                                                                                try {
                                                                                        btn_camera.setText("录制完成");
                                                                                        stopRecorder();
                                                                                } catch (Exception e) {
                                                                                        Logs.addLog(tag, e);
                                                                                }
                                                                        }
                                                                }, mils);
                                                                // Set after startRecorder; the code-2 messages sent
                                                                // for each accepted frame then replace it with the
                                                                // count.
                                                                btn_camera.setText("正在录制");
                                                                btn_camera.setBackgroundResource(R.drawable.camera_btn_bg2);
                                                        } else {
                                                                btn_camera.setText("请等待录制完成");
                                                        }
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                });
                        }
                        txt_time = (TextView) findViewById(R.id.txt_time);
                        txt_fps = (TextView) findViewById(R.id.txt_fps);
                        {
                                // The frame-rate label shows the same three tiers used for the
                                // frame limit: low, medium and high.
                                if (!StaticClass.checkLogin()) {
                                        txt_fps.setText("帧率：低");
                                } else {
                                        txt_fps.setText("帧率：中");
                                        if (StaticClass.checkVip()) {
                                                txt_fps.setText("帧率：高");
                                        }
                                }
                                // Tapping the frame-rate label leaves this screen for login
                                // (guests) or membership (logged-in users), then finishes this
                                // activity.
                                txt_fps.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {
                                                        Intent intent;

                                                        if (!StaticClass.checkLogin()) {
                                                                MessageBox("登录用户可以使用中帧率");
                                                                intent = new Intent(mContext, LoginActivity.class);

                                                        } else {
                                                                MessageBox("会员用户可以使用高帧率");
                                                                intent = new Intent(mContext, VipActivity.class);
                                                        }
                                                        startActivity(intent);
                                                        finish();
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                });
                        }

                        {
                                txt_disk = (TextView) findViewById(R.id.txt_disk);
                                // A missing period is replaced by 30 and stored, so the record
                                // button's parseInt has a value on first use.
                                String seconds = settingHelper.GetSetting("disk_time");
                                if (seconds.equalsIgnoreCase("")) {
                                        seconds = "30";
                                        settingHelper.PutSetting("disk_time", "30");
                                }
                                txt_disk.setText("转盘周期：" + seconds + "秒");
                                // Opens a dialog prefilled with the stored period so the user can
                                // enter a new number of seconds per turn.
                                txt_disk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                try {
                                                        String secondString = settingHelper.GetSetting("disk_time");
                                                        final EditText input = new EditText(mContext);
                                                        input.setText(secondString);
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                        builder.setTitle("转盘周期（多少秒转一圈）").setIcon(android.R.drawable.ic_dialog_info).setView(input);
                                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                }

                                                        });
                                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                        try {
                                                                                // Non-numeric input throws here and is only logged,
                                                                                // leaving the old value stored; zero or negative is
                                                                                // rejected with a message. A stored value takes
                                                                                // effect at the next press of the record button.
                                                                                int times = Integer.parseInt(input.getText().toString());
                                                                                if (times <= 0) {
                                                                                        MessageBox("不能小于0");
                                                                                        return;
                                                                                }
                                                                                // Saved as a string, the same form onCreate and the
                                                                                // record button read back.
                                                                                settingHelper.PutSetting("disk_time", String.valueOf(times));
                                                                                txt_disk.setText("转盘周期：" + times + "秒");
                                                                        } catch (Exception e) {
                                                                                Logs.addLog(tag, e);
                                                                        }
                                                                }
                                                        });
                                                        builder.show();
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                });
                        }

                        // Guests are offered the login screen at startup; accepting it starts
                        // LoginActivity and finishes this one.
                        if (!StaticClass.checkLogin()) {
                                Alert(new String[]{
                                        "是否登录？", "未登录用户可以使用低帧率，登录用户可以使用中帧率"
                                        , "立即登录", "暂不登录"
                                }, new AlertListener() {
                                        @Override
                                        public void Success() {
                                                try {
                                                        Intent intent = new Intent(mContext, LoginActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                }, null);
                        } else if (!StaticClass.checkVip()) {
                                // Logged-in users without membership get the membership prompt
                                // instead; members get no prompt.
                                Alert(new String[]{
                                        "是否开通会员？", "登录用户可以使用中帧率，会员可以使用高帧率"
                                        , "开通会员", "暂不开通"
                                }, new AlertListener() {
                                        @Override
                                        public void Success() {
                                                try {
                                                        Intent intent = new Intent(mContext, VipActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                }, null);
                        }
                        // init clears the frame map and registers the surface callbacks before the
                        // status thread below starts, so its first idle refresh sees an empty map
                        // and shows the start labels.
                        init();    //初始化控件
                        // Posts to the main-thread handler every 100 ms until the screen is
                        // destroyed: elapsed mm:ss while recording (what = 1), otherwise a state
                        // refresh (what = 0). startDate is set before isRecoding becomes true on
                        // both start paths.
                        new Thread() {
                                @Override
                                public void run() {
                                        super.run();
                                        try {
                                                // isDestroyed turns true after onDestroy, which ends
                                                // this loop.
                                                while (!isDestroyed()) {
                                                        Message msg = new Message();
                                                        // isRecoding is read from this background thread
                                                        // without synchronisation; a change made on the main
                                                        // thread is picked up on some later pass.
                                                        if (isRecoding) {
                                                                long nowTime = new Date(System.currentTimeMillis()).getTime();
                                                                long date_time = nowTime - startDate.getTime();
                                                                msg.what = 1;
                                                                msg.obj = GetTime(date_time);
                                                        } else {
                                                                msg.what = 0;
                                                        }
                                                        // A new Message is built each pass and handed to the
                                                        // main-thread handler; sleep(100) caps the label
                                                        // refresh at roughly ten per second.
                                                        handler.sendMessage(msg);
                                                        sleep(100);
                                                }
                                        } catch (Exception e) {
                                                Logs.addLog(tag, e);
                                        }
                                }
                        }.start();
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }

        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back finishes the activity; camera release then happens in surfaceDestroyed or
                // onDestroy.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                                finish();
                        } catch (Exception e) {
                                Logs.addLog(tag, e);
                                return false;
                        }
                        return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        try {
                                // Volume up toggles recording directly. Unlike the record button
                                // it does not recompute FRAME_PERIOD, check the start label or
                                // schedule an automatic stop.
                                if (!isRecoding) {//点击录制
                                        startDate = new Date(System.currentTimeMillis());
                                        startRecorder();
                                } else {
                                        stopRecorder();
                                }
                        } catch (Exception e) {
                                Logs.addLog(tag, e);
                                return false;
                        }
                        return true;
                }
                return false;
        }


        /**
         * Formats elapsed milliseconds as minutes and seconds. Example: 75400 ms gives ss 75, mm
         * 1, then ss 15, so "01:15". Minutes wrap at 60, so 3725000 ms gives "02:05".
         */
        private String GetTime(long ms) {
                String hms = "";
                try {
                        int ss = (int) (ms / 1000);
                        int mm = ss / 60;
                        ss %= 60;
                        mm %= 60;
                        hms = String.format("%02d:%02d", mm, ss);
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
                return hms;
        }

        /**
         * Starts a whole-frame autofocus pass with the given callback. Returns false if autoFocus
         * throws, including when myCamera is null, and true once the request was accepted.
         */
        private boolean focus(Camera.AutoFocusCallback AutoFocusCallback) {
                try {
                        Log.e(tag,"focus");
                        myCamera.autoFocus(AutoFocusCallback);
                } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                }
                return true;
        }

        /**
         * Resets the frame map, wires tap and touch focus on the preview surface and registers
         * this activity for the surface callbacks.
         */
        private void init() {
                try {
                        // A new empty map here makes the status thread show the start labels.
                        StaticClass.bitmapInfos = new HashMap<>();
                        this.surfaceview = (SurfaceView) this.findViewById(R.id.surfaceview);
                        this.surfaceview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // autoFocus is only valid while a preview is running, so
                                        // taps before the preview starts or after it stops are
                                        // ignored.
                                        if (isPreview) {
                                                try {
                                                        if (myCamera != null) {
                                                                myCamera.autoFocus(AutoFocusCallback);
                                                        }
                                                } catch (Exception e) {
                                                        Logs.addLog(tag, e);
                                                }
                                        }
                                }
                        });
                        this.surfaceview.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                        try {
                                                // Touch down focuses on the area under the finger;
                                                // touch up only clears the flag.
                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                        isFocus = true;
                                                        touchFocus(event.getX(), event.getY(), AutoFocusCallback);
                                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                        isFocus = false;
                                                }
                                        } catch (Exception e) {
                                                Logs.addLog(tag, e);
                                        }
                                        return true;
                                }
                        });
                        // Adding this activity as callback starts the chain surfaceCreated, then
                        // openCamera, then surfaceChanged and initCamera.
                        SurfaceHolder holder = this.surfaceview.getHolder();// 取得holder
                        holder.addCallback(this); // holder加入回调接口
                        // Push buffers were required for camera preview surfaces on older Android
                        // versions; newer versions ignore this setting.
                        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 设置显示器类型
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
        }

        /**
         * Focuses on a square around a touch point. It returns true when the area was set and
         * autofocus started, false when there is no camera, the parameters cannot be read or
         * applying them fails, and otherwise the result of a plain focus().
         */
        private boolean touchFocus(float x, float y, Camera.AutoFocusCallback AutoFocusCallback) {
                try {

                        if (myCamera == null) {
                                return false;
                        }
                        Camera.Parameters params = null;
                        try {
                                params = myCamera.getParameters();
                        } catch (Exception e) {
                                Logs.addLog(tag, e);
                                return false;
                        }
                        // Focus areas exist only from API 14, so older devices fall through to a
                        // plain focus.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //Android 4.0
                                int maxCount = params.getMaxNumFocusAreas();
                                // A maximum of 0 means the camera does not support focus areas, so
                                // a whole-frame focus is used instead.
                                if (maxCount <= 0) {
                                        return focus(AutoFocusCallback);
                                } else {
                                        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                                        // Camera.Area coordinates run from -1000 to 1000 across
                                        // the sensor, which the portrait preview shows turned by
                                        // 90 degrees, so the touch point is mapped there.
                                        float cx = y * 2000 / surfaceview.getHeight() - 1000;
                                        // Example: on a 1080 by 1440 view, a touch at (540, 720)
                                        // gives cx 0 and cy 0, the sensor centre; a touch at x 0
                                        // gives cy 1000.
                                        float cy = 1000 - x * 2000 / surfaceview.getWidth();
                                        // Builds a 600-unit square centred on that point. Each
                                        // side is clamped only on its outer edge to the
                                        // Camera.Area range -1000..1000. Example: a point at (100,
                                        // 900) gives left -200, top 600, right 400, bottom 1000
                                        // (clamped from 1200).
                                        int left = (int) (cx - 300);
                                        int top = (int) (cy - 300);
                                        int right = (int) (cx + 300);
                                        int bottom = (int) (cy + 300);
                                        left = left < -1000 ? -1000 : left;
                                        top = top < -1000 ? -1000 : top;
                                        right = right > 1000 ? 1000 : right;
                                        bottom = bottom > 1000 ? 1000 : bottom;
                                        // A single area is set, so its weight of 100 has nothing
                                        // to be weighed against; Camera.Area weights must lie in 1
                                        // to 1000.
                                        focusAreas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
                                        params.setFocusAreas(focusAreas);
                                        try {
                                                // Rejected parameters make setParameters throw; that
                                                // case returns false without logging.
                                                myCamera.setParameters(params);
                                                myCamera.autoFocus(AutoFocusCallback);
                                                return true;
                                        } catch (Exception e) {
                                                return false;
                                        }
                                }
                        }
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
                // Reached when the SDK is below 14 or when a caught exception occurred.
                return this.focus(AutoFocusCallback);
        }

        /**
         * 开始录像
         */
        private void startRecorder() {
                try {
                        // A fresh map and frame cache are created and both counters reset for
                        // every start.
                        StaticClass.bitmapInfos = new HashMap<>();
                        StaticClass.frameFileCache = new FrameFileCache(mContext);
                        frameIndex = 0;
                        frameCount = 0;
                        // The reset above runs before this guard, so a call while already
                        // recording clears the collected frames and counters while leaving
                        // isRecoding true.
                        if (isRecoding) {
                                return;
                        }
                        // From here onPreviewFrame begins accepting frames; lastTime is not reset,
                        // so the first one passes once FRAME_PERIOD has elapsed since the last
                        // frame accepted before.
                        isRecoding = true;
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
        }

        /**
         * 停止录像
         */
        private void stopRecorder() {
                try {
                        // Makes a second stop, such as the timer firing after the volume key
                        // already stopped, return without showing another dialog or starting
                        // another worker.
                        if (!isRecoding) {
                                return;
                        }
                        // Cleared first so onPreviewFrame stops handing out frames; frameCount is
                        // then fixed for the wait below.
                        isRecoding = false;
                        Log.e("text", frameCount + "");
                        // Progress dialog shown on the main thread; the worker below updates and
                        // dismisses it.
                        showDialog(mContext, "正在处理");
                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        // Gives this worker thread a Looper so code run from it
                                        // that creates a Handler, as a Toast does, does not throw.
                                        Looper.prepare();
                                        try {
                                                // Polls every 500 ms until the map holds as many
                                                // entries as frames handed to FrameThread, updating
                                                // the dialog with the share done so far.
                                                while (frameCount != StaticClass.bitmapInfos.size()) {
                                                        Thread.sleep(500);
                                                        updateDialog("正在处理," + percent(frameCount, StaticClass.bitmapInfos.size()));
                                                }
                                                dismissDialog();
                                                // Fewer than 5 entries is treated as too short a
                                                // recording.
                                                if (StaticClass.bitmapInfos.size() < 5) {
                                                        // Emptied so the button shows "点击开始" again.
                                                        StaticClass.bitmapInfos = new HashMap<>();
                                                        MessageBox("录制长度不够");
                                                        return;
                                                }
                                                // With enough frames PreviewActivity is started and
                                                // this activity finishes; the collected map stays in
                                                // StaticClass.
                                                Intent intent = new Intent(mContext, PreviewActivity.class);
                                                startActivity(intent);
                                                finish();
                                        } catch (Exception e) {
                                                Logs.addLog(tag, e);
                                        }
                                }
                        }).start();
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
        }


        private void initCamera() {
                try {
                        if (null != myCamera) {
                                // Chooses picture and preview sizes for the current camera, sizes
                                // the surface, registers the preview callback, sets display
                                // orientation and starts the preview.
                                Camera.Parameters params = myCamera.getParameters();
                                List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
                                List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
                                double maxPictureWidth = 0, maxPreviewWidth = 0;
                                // Both scans record only the largest width; heights are taken
                                // later from the chosen list entry.
                                for (int i = 0; i < pictureSizes.size(); i++) {
                                        Camera.Size size = pictureSizes.get(i);
                                        if (size.width > maxPictureWidth) {
                                                maxPictureWidth = size.width;
                                        }
                                }
                                for (int i = 0; i < previewSizes.size(); i++) {
                                        Camera.Size size = previewSizes.get(i);
                                        if (size.width > maxPreviewWidth) {
                                                maxPreviewWidth = size.width;
                                        }
                                }

                                double targetPictureWidth, targetPreviewWidth;
                                // Target widths are 0.5 of the maximum for guests, 0.7 for
                                // logged-in users and 0.9 for members. Example: a maximum preview
                                // width of 1920 gives targets 960, 1344 and 1728.
                                if (!StaticClass.checkLogin()) {
                                        targetPictureWidth = maxPictureWidth * 0.5;
                                        targetPreviewWidth = maxPreviewWidth * 0.5;
                                } else {
                                        targetPictureWidth = maxPictureWidth * 0.7;
                                        targetPreviewWidth = maxPreviewWidth * 0.7;
                                        if (StaticClass.checkVip()) {
                                                targetPictureWidth = maxPictureWidth * 0.9;
                                                targetPreviewWidth = maxPreviewWidth * 0.9;
                                        }
                                }

                                // 取宽度跨过目标值的相邻两项中的前一项; with no such pair, the first listed size
                                width1 = pictureSizes.get(0).width;
                                height1 = pictureSizes.get(0).height;
                                // Example with preview widths listed 1920, 1280, 960, 640 and
                                // target 960: the pair 1920, 1280 does not span 960, but 1280, 960
                                // does, so 1280 is chosen. With the list ascending, 640, 960 spans
                                // first and 640 is chosen.
                                for (int i = 0; i < pictureSizes.size() - 1; i++) {
                                        Camera.Size size = pictureSizes.get(i);
                                        Camera.Size size2 = pictureSizes.get(i + 1);
                                        if (size.width >= targetPictureWidth && size2.width <= targetPictureWidth || size2.width >= targetPictureWidth && size.width <= targetPictureWidth) {
                                                width1 = size.width;
                                                height1 = size.height;
                                                break;
                                        }
                                }
                                width2 = previewSizes.get(0).width;
                                height2 = previewSizes.get(0).height;
                                // Same pair search as for pictures, run on the preview list with
                                // the preview target.
                                for (int i = 0; i < previewSizes.size() - 1; i++) {
                                        Camera.Size size = previewSizes.get(i);
                                        Camera.Size size2 = previewSizes.get(i + 1);
                                        if (size.width >= targetPreviewWidth && size2.width <= targetPreviewWidth || size2.width >= targetPreviewWidth && size.width <= targetPreviewWidth) {
                                                width2 = size.width;
                                                height2 = size.height;
                                                break;
                                        }
                                }
                                // Kept separately so setSurfaceViewSize can read the chosen
                                // preview size.
                                previewWidth = width2;
                                previewHeight = height2;
                                // The surface is resized before the new parameters are applied and
                                // before startPreview.
                                setSurfaceViewSize();
                                params.setPictureSize(width1, height1);//保存的图像宽和高
                                params.setPreviewSize(width2, height2);//预览frame的宽和高
                                // The next frame reads the new size, which differs between cameras.
                                previewSize = null;
                                // Registered again on each call, since the switch button and
                                // surfaceDestroyed clear or drop the callback.
                                this.myCamera.setPreviewCallback(this);
                                // Position 1 always gets a fixed 90 degree turn; any other
                                // position derives the angle from the camera's mounting and the
                                // display rotation.
                                if (StaticClass.cameraPosition == 1) {
                                        this.myCamera.setDisplayOrientation(90);
                                } else {
                                        Camera.CameraInfo info = new Camera.CameraInfo();
                                        Camera.getCameraInfo(cameraId, info);
                                        // Display rotation is converted from the Surface constant
                                        // to degrees for the formula below.
                                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                                        int degrees = 0;
                                        switch (rotation) {
                                                case Surface.ROTATION_0:
                                                        degrees = 0;
                                                        break; // Natural orientation
                                                case Surface.ROTATION_90:
                                                        degrees = 90;
                                                        break; // Landscape left
                                                case Surface.ROTATION_180:
                                                        degrees = 180;
                                                        break;// Upside down
                                                case Surface.ROTATION_270:
                                                        degrees = 270;
                                                        break;// Landscape right
                                        }
                                        int result;
                                        // Front camera example: mounting 270 and rotation 0 give
                                        // 270, mirrored to (360 - 270) % 360 = 90.
                                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                                result = (info.orientation + degrees) % 360;
                                                result = (360 - result) % 360;  // compensate the mirror
                                        } else {  // back-facing
                                                // Back camera example: mounting 90 and rotation 90
                                                // give (90 - 90 + 360) % 360 = 0. Adding 360 keeps
                                                // the result non-negative.
                                                result = (info.orientation - degrees + 360) % 360;
                                        }
                                        this.myCamera.setDisplayOrientation(result);
                                }


                                // Sizes chosen above are applied in one setParameters call after
                                // the orientation is set.
                                this.myCamera.setParameters(params);
                        }
                        // With no open camera the activity finishes; the startPreview below then
                        // throws and is logged by the outer catch.
                        if (null == myCamera) {
                                finish();
                        }
                        // isPreview and isReady are set only after startPreview returns without
                        // throwing.
                        this.myCamera.startPreview();
                        isPreview = true;
                        isReady = true;
                        // After 200 ms, position 1 runs one autofocus pass; other positions get
                        // none here.
                        new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        try {
                                                if (StaticClass.cameraPosition == 1) {
                                                        if (myCamera != null) {
                                                                myCamera.autoFocus(AutoFocusCallback);
                                                        }
                                                }
                                        } catch (Exception e) {
                                                Logs.addLog(tag, e);
                                        }
                                }
                        }, 200);
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
        }

        private void setSurfaceViewSize() {
                // Width fills the parent and height follows the preview aspect turned by 90
                // degrees. Example: screen width 1080 with preview 1920 by 1080 gives 1920;
                // preview 640 by 480 gives 1440.
                ViewGroup.LayoutParams params = surfaceview.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = screenWidth * previewWidth / previewHeight;
                surfaceview.setLayoutParams(params);
        }


        @Override
        protected void onDestroy() {
                try {
                        // Runs only if surfaceDestroyed has not already released the camera and
                        // cleared myCamera.
                        if (myCamera != null) {
                                try {
                                        if (isPreview) {
                                                isPreview = false;
                                                myCamera.stopPreview();
                                        }
                                        // Detaches the surface and preview callback before release
                                        // so no frame arrives for a camera that is gone.
                                        myCamera.setPreviewDisplay(null);
                                        myCamera.setPreviewCallback(null);
                                        myCamera.lock();
                                        myCamera.release();
                                        myCamera = null;
                                } catch (Exception e) {
                                        Logs.addLog(tag, e);
                                }
                        }
                        // Stops the sensor controller started in onCreate.
                        sensorControler.onStop();
                        System.gc();
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
                // super.onDestroy runs after camera and sensor cleanup, even if one of them threw.
                super.onDestroy();
        }

        @Override
        protected void onResume() {
                try {
                        // Restarts the preview stopped by onPause while the surface stayed. If it
                        // went, initCamera, run from surfaceChanged, starts a new one.
                        if (myCamera != null && isReady) {
                                try {
                                        // isPreview guards against starting a preview that is
                                        // already running.
                                        if (!isPreview) {
                                                myCamera.startPreview();
                                                isPreview = true;
                                        }
                                } catch (Exception e) {
                                        Logs.addLog(tag, e);
                                }

                        }
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
                super.onResume();
        }

        @Override
        protected void onPause() {
                try {
                        // Stops the preview but keeps the camera open; isReady skips this before
                        // the first initCamera.
                        if (myCamera != null && isReady) {
                                if (isPreview) {
                                        isPreview = false;
                                        myCamera.stopPreview();
                                }
                        }
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
                super.onPause();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
                // The holder is stored before openCamera, which attaches the camera to it.
                this.surfaceHolder = holder;
                this.openCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
                this.surfaceHolder = holder;
                // Runs on every size or format change, so sizes and orientation are chosen again
                // and the preview restarted each time.
                this.initCamera();//得到摄像头的参数，初始化必要的数据
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // The camera is released with its surface; surfaceCreated opens it again.
                try {
                        if (myCamera != null) {
                                // The callback is cleared before stopPreview so no further frames
                                // reach onPreviewFrame for this camera.
                                myCamera.setPreviewCallback(null);
                                myCamera.stopPreview();
                                isPreview = false;
                                myCamera.release();
                                myCamera = null;
                        }
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
        }

        @Override
        public void onPreviewFrame(final byte[] data, Camera camera) {
                try {
                        // Read on the first preview frame after initCamera, and reused for every
                        // later frame and recording.
                        if (null == previewSize) {
                                previewSize = camera.getParameters().getPreviewSize();
                        }
                        // Frames are ignored while not recording, but the size above is still
                        // cached so the first recorded frame has it.
                        if (!isRecoding) {
                                return;
                        }
                        // Example: with FRAME_PERIOD 833 and frames every 33 ms, about one in 25
                        // frames is accepted, roughly 36 over a 30 s period.
                        if ((timeDiff = System.currentTimeMillis() - lastTime) < FRAME_PERIOD) {
                                return;
                        }
                        // lastTime is taken after the check, so the interval counts from the
                        // moment a frame was accepted.
                        lastTime = System.currentTimeMillis();
                        // Either camera reference being null means the camera was released while
                        // the frame was in flight, and the frame is dropped uncounted.
                        if (myCamera == null) {
                                return;
                        }
                        if (camera == null) {
                                return;
                        }
                        // Each accepted frame gets its own thread with the raw data buffer, its
                        // index and the cached preview size.
                        FrameThread frameThread = new FrameThread();
                        frameThread._data = data;
                        frameThread.index = frameIndex;
                        frameThread.previewSize = previewSize;
                        frameThread.start();
                        // Counted as soon as its thread starts; stopRecorder waits until the map
                        // catches up with this count.
                        frameCount++;
                        frameIndex++;
                        // A code-2 message updates the record button with the current entry count.
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                } catch (Exception e) {
                        try {
                                Logs.addLog(tag, e);
                        } catch (Exception ex) {
                                Logs.addLog(tag, ex);
                        }
                }
        }

        @SuppressWarnings("deprecation")
        private void openCamera() {
                try {
                        // Opens the chosen index; if Camera.open throws, the outer catch logs it
                        // and myCamera keeps its previous value.
                        myCamera = Camera.open(cameraId);
                        try {
                                myCamera.setPreviewDisplay(surfaceHolder);
                        } catch (IOException exception) {
                                Logs.addLog(tag, exception);
                                // When the camera cannot be attached to the surface it is released
                                // and left null, so initCamera's null check then finishes the
                                // activity.
                                if (myCamera != null) {
                                        myCamera.release();
                                        myCamera = null;
                                }
                        }
                } catch (Exception e) {
                        Logs.addLog(tag, e);
                }
        }

}
