/*
 * Runs a full-screen camera preview that, while recording, hands at most one preview frame per
 * FRAME_PERIOD milliseconds to a FrameThread, and opens PreviewActivity once processing ends if
 * enough frames were kept. The SurfaceHolder callbacks drive the camera: surfaceCreated opens it
 * on the surface, surfaceChanged picks picture and preview sizes and starts the preview, and
 * surfaceDestroyed releases it. Recording is toggled by pressing the record label or by the
 * volume-up key. startRecorder, stopRecorder and onPreviewFrame share the isRecoding flag, the
 * frame counters and the static frame store in StaticClass. A background thread reports elapsed
 * time to the handler every 100 ms, and the frame period and chosen sizes follow StaticClass's
 * login and VIP checks.
 */
package cn.wellevex.camera3d;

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

public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    String tag = "CameraActivity";
    ImageView btn_turn;
    ImageView btn_flash;
    TextView btn_camera;
    TextView txt_time;
    TextView txt_fps;
    SurfaceHolder surfaceHolder;
    SensorControler sensorControler;
    SettingHelper settingHelper;
    /**
     * Index passed to Camera.open. It is restored from the saved cameraId setting in onCreate and
     * stays 0 when nothing was saved.
     */
    int cameraId = 0;
    Camera myCamera = null;
    SurfaceView surfaceview;
    /**
     * Set on a touch-down on the preview and cleared on touch-up or when an autofocus finishes.
     */
    boolean isFocus = false;

    /**
     * True between a startPreview and the matching stopPreview. onResume and onPause use it so the
     * preview is never started or stopped twice.
     */
    boolean isPreview = false;
    /**
     * Read on the camera callback thread by onPreviewFrame and on the timer thread, as well as on
     * the main thread.
     */
    boolean isRecoding = false;
    /**
     * Minimum milliseconds between kept frames. onCreate replaces this default with 800, 600 or
     * 400 according to the login and VIP checks.
     */
    int FRAME_PERIOD = 100;
    /**
     * Time of the last accepted frame. Its starting value of 0 lets the first frame after a start
     * always pass the period check.
     */
    long lastTime = 0;
    long timeDiff = 0;
    /**
     * Both counters are reset by startRecorder and raised together for each FrameThread started.
     * stopRecorder waits until the store's size equals frameCount.
     */
    int frameIndex = 0;
    int frameCount = 0;
    /**
     * Cached preview size handed to each FrameThread. It is cleared by initCamera and filled again
     * by the next frame.
     */
    Camera.Size previewSize = null;
    /**
     * Screen size in pixels; setSurfaceViewSize uses the width to size the preview view.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Set immediately before startRecorder so the timer thread can compute the elapsed recording
     * time.
     */
    Date startDate;
    /**
     * Created during field initialisation on the main thread, so handleMessage runs there and may
     * touch the views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    // what=0 is the idle state. An empty frame store resets the clock and the
                    // record label; a non-empty one shows the finished label.
                    case 0:
                        if (StaticClass.bitmapInfos.size() == 0) {
                            txt_time.setText("00:00");
                            btn_camera.setText("长按开始");
                        } else {
                            btn_camera.setText("录制完成");
                        }
                        break;
                    case 1:
                        txt_time.setText(msg.obj.toString());
                        btn_camera.setText("正在录制");
                        break;
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }
    };

    /**
     * Clears isFocus once any autofocus ends, whether or not it succeeded.
     */
    Camera.AutoFocusCallback AutoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            isFocus = false;
        }
    };

    /**
     * Sets up the window, restores the saved camera choice, wires the buttons and sensor focus,
     * picks the frame period, and registers the surface callback through init. The camera itself
     * is opened only when the surface exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;

            // An empty setting means no choice was ever saved. Position 1 is then used and stored.
            if (settingHelper.GetSetting("cameraPosition").equalsIgnoreCase("")) {
                StaticClass.cameraPosition = 1;
                settingHelper.PutSetting("cameraPosition", "1");
            } else {
                StaticClass.cameraPosition = Integer.parseInt(settingHelper.GetSetting("cameraPosition"));
            }
            if (!settingHelper.GetSetting("cameraId").equalsIgnoreCase("")) {
                cameraId = Integer.parseInt(settingHelper.GetSetting("cameraId"));
            }
            // Each time the sensor helper calls onFocus, an autofocus is started on the current
            // camera.
            sensorControler = SensorControler.getInstance(mContext);
            sensorControler.setCameraFocusListener(new SensorControler.CameraFocusListener() {
                @Override
                public void onFocus() {
                    focus(AutoFocusCallback);
                }
            });
            sensorControler.onStart();

            surfaceview = (SurfaceView) findViewById(R.id.surfaceview);

            btn_turn = (ImageView) findViewById(R.id.btn_turn);
            // With position 1 the loop searches for a front-facing camera and then stores 0. With
            // position 0 it searches for a back-facing one and stores 1. Each search stops at the
            // first match.
            btn_turn.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    try {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        int numberOfCameras = Camera.getNumberOfCameras();
                        for (int i = 0; i < numberOfCameras; i++) {
                            Camera.getCameraInfo(i, cameraInfo);
                            if (StaticClass.cameraPosition == 1) {
                                MessageBox("前置摄像头");
                                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    cameraId = i;
                                    try {
                                        // The old camera is detached from the surface and the
                                        // callback, stopped and released before the new id is
                                        // opened, because Camera.open fails while another camera
                                        // object still holds the device.
                                        myCamera.setPreviewDisplay(null);
                                        myCamera.setPreviewCallback(null);
                                        myCamera.stopPreview();
                                        myCamera.lock();
                                        myCamera.release();
                                        myCamera = null;
                                        myCamera = Camera.open(cameraId);
                                        myCamera.setPreviewDisplay(surfaceHolder);
                                    } catch (IOException e) {
                                        Logs.addLog(tag, e);
                                    }
                                    // initCamera reapplies sizes, orientation and the preview
                                    // callback for the new camera and restarts its preview.
                                    initCamera();
                                    StaticClass.cameraPosition = 0;
                                    // Both values are saved, so the next launch opens the same
                                    // camera.
                                    settingHelper.PutSetting("cameraPosition", String.valueOf(StaticClass.cameraPosition));
                                    settingHelper.PutSetting("cameraId", String.valueOf(cameraId));
                                    break;
                                }
                            } else {
                                MessageBox("后置摄像头");
                                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                    cameraId = i;
                                    try {
                                        myCamera.setPreviewDisplay(null);
                                        myCamera.setPreviewCallback(null);
                                        myCamera.stopPreview();
                                        myCamera.lock();
                                        myCamera.release();
                                        myCamera = null;
                                        myCamera = Camera.open(cameraId);
                                        myCamera.setPreviewDisplay(surfaceHolder);
                                    } catch (IOException e) {
                                        Logs.addLog(tag, e);
                                    }
                                    initCamera();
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

            btn_flash = (ImageView) findViewById(R.id.btn_flash);
            btn_flash.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    try {
                        // Toggles between off and torch. Any other mode is written back unchanged.
                        // On a camera without flash getFlashMode returns null, the switch throws,
                        // and the exception is only logged.
                        Camera.Parameters parameters = myCamera.getParameters();
                        switch (parameters.getFlashMode()) {
                            case Camera.Parameters.FLASH_MODE_OFF:
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                MessageBox("闪光灯常亮");
                                break;
                            case Camera.Parameters.FLASH_MODE_TORCH:
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                MessageBox("闪光灯关闭");
                                break;
                        }
                        myCamera.setParameters(parameters);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            btn_camera = (TextView) findViewById(R.id.btn_camera);
            // Press starts recording and release stops it. The start time is taken first so the
            // timer thread always has it once isRecoding becomes true.
            btn_camera.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            stopRecorder();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            startDate = new Date(System.currentTimeMillis());
                            startRecorder();
                            break;
                    }
                    return false;
                }
            });

            txt_time = (TextView) findViewById(R.id.txt_time);

            // Example: a logged-in user without VIP gets 600 ms, so at most about 1.7 frames per
            // second are kept.
            if (!StaticClass.checkLogin()) {
                FRAME_PERIOD = 800;
            } else {
                FRAME_PERIOD = 600;
                if (StaticClass.checkVip()) {
                    FRAME_PERIOD = 400;
                }
            }
            txt_fps = (TextView) findViewById(R.id.txt_fps);
            // The label chooses one of three words by period: 800, 600, or anything else.
            txt_fps.setText("帧率：" + (FRAME_PERIOD == 800 ? "低" : (FRAME_PERIOD == 600 ? "中" : "高")));
            // Tapping the rate label leaves this screen for login, or for VIP when already logged
            // in.
            txt_fps.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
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

            // The prompt is shown to users who are not logged in, and to logged-in users without
            // VIP. VIP users see none.
            if (!StaticClass.checkLogin()) {
                Alert(new String[]{"是否登录？", "未登录用户可以使用低帧率，登录用户可以使用中帧率", "立即登录", "暂不登录"},
                        new AlertListener() {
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
                        }
                        , null);
            } else if (!StaticClass.checkVip()) {
                Alert(new String[]{"是否开通会员？", "登录用户可以使用中帧率，会员可以使用高帧率", "开通会员", "暂不开通"},
                        new AlertListener() {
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
                        }
                        , null);
            }

            // init must run after the views exist because it registers the surface callback that
            // opens the camera.
            init();

            // Every 100 ms until the screen is destroyed, this thread posts what=1 with elapsed
            // mm:ss while recording, or what=0 otherwise. The handler applies these on the main
            // thread.
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        while (!isDestroyed()) {
                            Message message = new Message();
                            if (isRecoding) {
                                Date currentDate = new Date(System.currentTimeMillis());
                                long time = currentDate.getTime() - startDate.getTime();
                                message.what = 1;
                                message.obj = GetTime(time);
                            } else {
                                message.what = 0;
                            }
                            handler.sendMessage(message);
                            // The loop ends when the activity is destroyed or when any exception
                            // escapes it.
                            Thread.sleep(100);
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }.start();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Back finishes the screen and volume-up toggles recording. The method returns true only for
     * these two keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                flag = true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!isRecoding) {
                    startDate = new Date(System.currentTimeMillis());
                    startRecorder();
                } else {
                    stopRecorder();
                }
                flag = true;
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
        return flag;
    }

    /**
     * Formats milliseconds as minutes and seconds. Example: 125000 ms gives ss=125, mm=2, ss=5, so
     * "02:05". Minutes wrap at 60, so 3700000 ms shows "01:40".
     */
    private String GetTime(long time) {
        String result = "";
        try {
            int ss = (int) (time / 1000);
            int mm = ss / 60;
            ss = ss % 60;
            result = String.format("%02d:%02d", mm % 60, ss);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
        return result;
    }

    /**
     * Returns false when autoFocus throws, for example when no camera is open.
     */
    private boolean focus(Camera.AutoFocusCallback AutoFocusCallback) {
        try {
            Log.e(tag, "focus");
            myCamera.autoFocus(AutoFocusCallback);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Starts with an empty frame store and hooks touch focus and the surface lifecycle to the
     * preview view.
     */
    private void init() {
        try {
            StaticClass.bitmapInfos = new HashMap<>();
            surfaceview = (SurfaceView) findViewById(R.id.surfaceview);
            surfaceview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isPreview) {
                        try {
                            if (myCamera != null) {
                                myCamera.autoFocus(AutoFocusCallback);
                            }
                        } catch (Exception ex) {
                            Logs.addLog(tag, ex);
                        }
                    }
                }
            });
            // A touch-down starts a focus on the touched point. Returning true consumes every
            // touch event on the view.
            surfaceview.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isFocus = true;
                            touchFocus(event.getX(), event.getY(), AutoFocusCallback);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            isFocus = false;
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                    return true;
                }
            });
            // SURFACE_TYPE_PUSH_BUFFERS is the type older Android versions required for a camera
            // preview surface.
            SurfaceHolder holder = surfaceview.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Uses one of three paths: a plain autofocus before API 14, a plain focus when the camera
     * reports no focus areas, or a focus area built around the touch point. Parameter errors
     * return false, and other errors fall back to focus.
     */
    private boolean touchFocus(float x, float y, Camera.AutoFocusCallback AutoFocusCallback) {
        try {
            if (myCamera == null) {
                return false;
            }
            Camera.Parameters parameters = null;
            try {
                parameters = myCamera.getParameters();
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
                return false;
            }
            // Focus areas do not exist before API 14, so a plain autofocus is started there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                myCamera.autoFocus(AutoFocusCallback);
            } else if (parameters.getMaxNumFocusAreas() <= 0) {
                return focus(AutoFocusCallback);
            } else {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                float FOCUSE_AREA_WIDTH = 300;
                float FOCUSE_AREA_HEIGHT = 300;
                // Camera.Area coordinates run from -1000 to 1000 across the sensor, which the
                // portrait preview shows turned by 90 degrees, so the touch point is mapped there.
                float cx = y * 2000 / surfaceview.getHeight() - 1000;
                // Example: on a 1080x1920 view, a touch at x=540, y=480 gives
                // cx=480*2000/1920-1000=-500 and cy=1000-540*2000/1080=0.
                float cy = 1000 - x * 2000 / surfaceview.getWidth();
                // The focus rectangle extends 300 in each direction from that point. Only
                // left/top are clamped to -1000 and only right/bottom to 1000, the bounds of
                // Camera.Area coordinates. The area weight is 100.
                int left = (int) (cx - FOCUSE_AREA_WIDTH);
                int top = (int) (cy - FOCUSE_AREA_HEIGHT);
                int right = (int) (cx + FOCUSE_AREA_WIDTH);
                int bottom = (int) (cy + FOCUSE_AREA_HEIGHT);
                // Continuing the example, the rectangle becomes (-800, -300, -200, 300). A touch
                // giving cx=-900 would yield left=-1200, clamped to -1000.
                left = left < -1000 ? -1000 : left;
                top = top < -1000 ? -1000 : top;
                right = right > 1000 ? 1000 : right;
                bottom = bottom > 1000 ? 1000 : bottom;
                areas.add(new Camera.Area(new Rect(left, top, right, bottom), 100));
                parameters.setFocusAreas(areas);
                // If the device rejects the area, false is returned without a fallback focus.
                try {
                    myCamera.setParameters(parameters);
                    myCamera.autoFocus(AutoFocusCallback);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return focus(AutoFocusCallback);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
            return focus(AutoFocusCallback);
        }
    }

    /**
     * Unless already recording, clears the frame store and counters and creates a new
     * FrameFileCache, then sets isRecoding. onPreviewFrame starts keeping frames from the next
     * accepted frame onward.
     */
    private void startRecorder() {
        try {
            if (isRecoding) {
                return;
            }
            StaticClass.bitmapInfos = new HashMap<>();
            StaticClass.frameFileCache = new FrameFileCache(mContext);
            frameIndex = 0;
            frameCount = 0;
            isRecoding = true;
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Only acts while recording. It shows a progress dialog, then waits on a worker thread for the
     * frame store to catch up before deciding where to go.
     */
    private void stopRecorder() {
        try {
            if (!isRecoding) {
                return;
            }
            isRecoding = false;
            Log.e("text", frameCount + "");
            showDialog(mContext, "正在处理");

            new Thread(new Runnable() {
                public void run() {
                    // The worker gets a Looper, which Android requires before a Handler can be
                    // created on that thread.
                    Looper.prepare();
                    try {
                        // Polls every 500 ms until the store's size equals frameCount, updating
                        // the progress text each time.
                        while (frameCount != StaticClass.bitmapInfos.size()) {
                            Thread.sleep(500);
                            updateDialog("正在处理," + percent(frameCount, StaticClass.bitmapInfos.size()));
                        }
                        dismissDialog();
                        // Fewer than 5 stored frames keeps the user on this screen. Otherwise
                        // PreviewActivity opens and this screen finishes.
                        if (StaticClass.bitmapInfos.size() < 5) {
                            MessageBox("录制长度不够");
                        } else {
                            Intent intent = new Intent(mContext, PreviewActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    int width1 = 0;
    int height1 = 0;
    int width2 = 0;
    int height2 = 0;
    /**
     * Picks picture and preview sizes as a fraction of the widest supported width, sizes the view,
     * sets orientation and the frame callback, then starts the preview. It needs an open camera.
     */
    private void initCamera() {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            if (myCamera != null) {
                Camera.Parameters parameters = myCamera.getParameters();
                List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                // First pass: find the widest supported picture width and the widest preview
                // width.
                double width_picture = 0;
                double width_preview = 0;
                for (int i = 0; i < pictureSizes.size(); i++) {
                    Camera.Size size = pictureSizes.get(i);
                    if (size.width > width_picture) {
                        width_picture = size.width;
                    }
                }
                for (int i = 0; i < previewSizes.size(); i++) {
                    Camera.Size size = previewSizes.get(i);
                    if (size.width > width_preview) {
                        width_preview = size.width;
                    }
                }
                // Target fraction: 0.5 without login, 0.7 when logged in, 0.9 for VIP. Example: a
                // widest preview width of 1920 gives a VIP target of 1728.
                double width_picture_set = 0;
                double width_preview_set = 0;
                if (!StaticClass.checkLogin()) {
                    width_preview_set = width_preview * 0.5;
                    width_picture_set = width_picture * 0.5;
                } else {
                    width_preview_set = width_preview * 0.7;
                    width_picture_set = width_picture * 0.7;
                    if (StaticClass.checkVip()) {
                        width_preview_set = width_preview * 0.9;
                        width_picture_set = width_picture * 0.9;
                    }
                }

                // The first listed size is the default when no adjacent pair straddles the target.
                width1 = pictureSizes.get(0).width;
                height1 = pictureSizes.get(0).height;
                for (int i = 0; i < pictureSizes.size() - 1; i++) {
                    Camera.Size size = pictureSizes.get(i);
                    Camera.Size size1 = pictureSizes.get(i + 1);
                    // Takes the first adjacent pair whose widths straddle the target and uses the
                    // first size of that pair, so it works whether the list is in ascending or
                    // descending order. Example: max width 4000, logged-in target 2800, sizes
                    // 4000, 3264, 2592: the pair (3264, 2592) matches and 3264 is chosen. If no
                    // pair matches, for example with a single size, the first listed size is kept.
                    if ((size.width >= width_picture_set && size1.width <= width_picture_set) || (size1.width >= width_picture_set && size.width <= width_picture_set)) {
                        width1 = size.width;
                        height1 = size.height;
                        break;
                    }
                }
                // The same straddling-pair rule picks the preview size against the preview target.
                width2 = previewSizes.get(0).width;
                height2 = previewSizes.get(0).height;
                for (int i = 0; i < previewSizes.size() - 1; i++) {
                    Camera.Size size = previewSizes.get(i);
                    Camera.Size size1 = previewSizes.get(i + 1);
                    if ((size.width >= width_preview_set && size1.width <= width_preview_set) || (size1.width >= width_preview_set && size.width <= width_preview_set)) {
                        width2 = size.width;
                        height2 = size.height;
                        break;
                    }
                }

                // The view is resized to match the chosen preview before the parameters are
                // applied.
                previewWidth = width2;
                previewHeight = height2;
                setSurfaceViewSize();

                parameters.setPictureSize(width1, height1);
                parameters.setPreviewSize(width2, height2);
                // The next frame reads the new size, which differs between cameras.
                previewSize = null;

                // Routes every preview frame to onPreviewFrame.
                myCamera.setPreviewCallback(this);

                // Position 1 always uses 90 degrees. Other positions compute the angle from the
                // sensor orientation and the display rotation.
                if (StaticClass.cameraPosition == 1) {
                    myCamera.setDisplayOrientation(90);
                } else {
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    int rotation = getWindowManager().getDefaultDisplay().getRotation();
                    int degrees = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                    }
                    int result;
                    // Front cameras are mirrored, so their angle is negated. Example: orientation
                    // 270, rotation 0 gives 270, then (360-270)%360=90. A back camera with
                    // orientation 90 and rotation 0 also gives 90.
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        result = (cameraInfo.orientation + degrees) % 360;
                        result = (360 - result) % 360;
                    } else {
                        result = (cameraInfo.orientation - degrees + 360) % 360;
                    }
                    myCamera.setDisplayOrientation(result);
                }

                // All size choices are committed in one setParameters call.
                myCamera.setParameters(parameters);
            }
            if (myCamera == null) {
                finish();
            }
            myCamera.startPreview();
            isPreview = true;

            // isReady lets onResume and onPause control the preview only after initCamera has run.
            isReady = true;
            // 200 ms after the preview starts, an autofocus runs, but only for position 1.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (StaticClass.cameraPosition == 1) {
                            if (myCamera != null) {
                                myCamera.autoFocus(AutoFocusCallback);
                            }
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }, 200);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    int previewWidth = 0;
    int previewHeight = 0;
    /**
     * Matches the view's height to the preview's aspect for a portrait screen. Example: a
     * 1080-wide screen with a 1280x720 preview gives 1080*1280/720=1920.
     */
    private void setSurfaceViewSize(){
        ViewGroup.LayoutParams lp = surfaceview.getLayoutParams();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = screenWidth * previewWidth / previewHeight;
        surfaceview.setLayoutParams(lp);
    }

    boolean isReady = false;

    /**
     * Stops and releases the camera if one is still held, then stops the sensor listener before
     * the superclass runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (myCamera != null) {
                try {
                    if (isPreview) {
                        isPreview = false;
                        myCamera.stopPreview();
                    }
                    myCamera.setPreviewDisplay(null);
                    myCamera.setPreviewCallback(null);
                    myCamera.lock();
                    myCamera.release();
                    myCamera = null;
                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }
            }
            sensorControler.onStop();
            System.gc();
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
        super.onDestroy();
    }

    /**
     * Restarts the preview on return to the screen, only when a camera is held, initCamera has
     * run, and the preview is stopped.
     */
    @Override
    protected void onResume() {
        try {
            if (myCamera != null) {
                if (isReady) {
                    try {
                        if (!isPreview) {
                            myCamera.startPreview();
                            isPreview = true;
                        }
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
        super.onResume();
    }

    /**
     * Stops the preview while the screen is hidden but keeps the camera open. The surface
     * callbacks handle release.
     */
    @Override
    protected void onPause() {
        try {
            if (myCamera != null) {
                if (isReady) {
                    if (isPreview) {
                        isPreview = false;
                        myCamera.stopPreview();
                    }
                }
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
        super.onPause();
    }

    /**
     * The holder is stored before openCamera because openCamera binds the camera to it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        openCamera();
    }

    /**
     * Each size change reruns initCamera, which reselects sizes and restarts the preview on the
     * already-open camera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.surfaceHolder = surfaceHolder;
        initCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // The camera is released with its surface; surfaceCreated opens it again.
        try {
            if (myCamera != null) {
                myCamera.setPreviewCallback(null);
                myCamera.stopPreview();
                isPreview = false;
                myCamera.release();
                myCamera = null;
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Runs for every preview frame. Frames are dropped unless recording and at least FRAME_PERIOD
     * ms have passed since the last accepted one. Accepted frames are handed to a new FrameThread.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Read from the first frame after initCamera and then reused for every FrameThread.
            if (previewSize == null) {
                previewSize = camera.getParameters().getPreviewSize();
            }
            try {
                if (!isRecoding) {
                    return;
                }
                // Example: a 30 fps preview delivers a frame about every 33 ms, so with a 400 ms
                // period roughly every twelfth frame is kept.
                timeDiff = System.currentTimeMillis() - lastTime;
                if (timeDiff < FRAME_PERIOD) {
                    return;
                }
                lastTime = System.currentTimeMillis();
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
                return;
            }
            try {
                if (myCamera == null) {
                    return;
                }
                if (camera == null) {
                    return;
                }
                // Each thread gets the frame buffer, its sequence number and the cached preview
                // size. The store's size counts toward frameCount as the threads finish.
                FrameThread frameThread = new FrameThread();
                frameThread._data = data;
                frameThread.index = frameIndex;
                frameThread.previewSize = previewSize;
                frameThread.start();
                frameCount++;
                frameIndex++;
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * Opens the camera chosen by cameraId and binds it to the current surface. If binding fails,
     * the camera is released and myCamera is left null.
     */
    private void openCamera() {
        try {
            myCamera = Camera.open(cameraId);
            try {
                myCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Logs.addLog(tag, e);
                if (myCamera != null) {
                    myCamera.release();
                    myCamera = null;
                }
            }
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }
}
