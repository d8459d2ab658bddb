/*
 * Runs a full-screen camera preview that captures two preview frames and then opens
 * PreviewActivity. The surface callbacks drive the camera: surfaceCreated opens the stored camera
 * id, surfaceChanged calls initCamera to pick picture and preview sizes scaled by login and VIP
 * status, set the orientation and start the preview, and surfaceDestroyed releases the camera. The
 * capture button or the volume-up key sets isTaking, and the next onPreviewFrame hands that
 * frame's bytes to a FrameThread with a running index. After the second frame, stopTaking waits on
 * a worker thread until StaticClass.bitmapInfos.size() equals frameCount before moving on. State
 * is shared through StaticClass fields and the SettingHelper keys "cameraPosition" and "cameraId".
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
import java.util.HashMap;
import java.util.List;

public class GifActivity extends BaseActivity implements
        SurfaceHolder.Callback, Camera.PreviewCallback {
    ImageView btn_turn;
    ImageView btn_flash;
    TextView btn_camera;

    SurfaceView surfaceview;
    SettingHelper settingHelper;
    String tag = "GifActivity";
    /**
     * Index passed to Camera.open. It is 0 unless the "cameraId" setting holds a value, and the
     * switch button replaces it with the id of the camera it opens.
     */
    int cameraId = 0;
    Camera myCamera = null;
    SurfaceHolder surfaceHolder;
    boolean isFocus = false;
    /**
     * True while startPreview is in effect, so that onPause, onResume and onDestroy neither stop
     * nor start the preview twice.
     */
    boolean isPreview = false;
    /**
     * frameIndex is the index handed to each FrameThread, and frameCount counts the frames taken
     * in this capture. Both are reset only while frameCount is still 0, which means before the
     * first frame.
     */
    int frameIndex = 0;
    int frameCount = 0;
    /**
     * Cached preview size passed to every FrameThread. null makes the next preview frame read it
     * again.
     */
    Camera.Size previewSize = null;
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * One-shot request: set by the capture button or the volume-up key, and cleared by the next
     * preview frame, which it causes to be captured.
     */
    boolean isTaking = false;
    SensorControler sensorControler;
    /**
     * Clears isFocus whenever a focus run ends, whether it succeeded or not.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            isFocus = false;
        }
    };
    /**
     * width1 and height1 hold the chosen picture size, and width2 and height2 hold the chosen
     * preview size, all set by initCamera.
     */
    int width1 = 0;
    int height1 = 0;
    int width2 = 0;
    int height2 = 0;
    /**
     * Becomes true after initCamera first starts a preview. Before that, onResume and onPause
     * leave the camera alone.
     */
    boolean isReady=false;
    /**
     * Copies of the chosen preview size that setSurfaceViewSize uses to size the view.
     */
    int previewWidth = 0;
    int previewHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            // An empty setting means first use: position 1 is chosen and saved. A stored value
            // that is not a number makes parseInt throw, and the outer catch then skips the rest
            // of the setup, including init().
            if (settingHelper.GetSetting("cameraPosition")
                    .equalsIgnoreCase("")) {
                StaticClass.cameraPosition = 1;
                settingHelper.PutSetting("cameraPosition",
                        StaticClass.cameraPosition + "");

            } else {
                StaticClass.cameraPosition = Integer.parseInt(settingHelper
                        .GetSetting("cameraPosition"));
            }
            // With no stored id, cameraId keeps its default of 0.
            if (!settingHelper.GetSetting("cameraId").equalsIgnoreCase("")) {
                cameraId = Integer.parseInt(settingHelper
                        .GetSetting("cameraId"));
            }

            // Each focus event from the sensor controller runs a whole-frame autofocus. If no
            // camera is open yet, focus() catches the failure and returns false.
            sensorControler = SensorControler.getInstance(mContext);
            sensorControler
                    .setCameraFocusListener(new SensorControler.CameraFocusListener() {
                        public void onFocus() {
                            focus(autoFocusCallback);
                        }
                    });
            sensorControler.onStart();
            surfaceview = (SurfaceView) findViewById(R.id.surfaceview);
            btn_turn = (ImageView) findViewById(R.id.btn_turn);
            // Position 1 switches to the first front-facing camera and stores 0, and any other
            // value switches to the first back-facing camera and stores 1. For example, with the
            // back camera at index 0 and the front camera at index 1, position 1 skips i=0 and
            // opens camera 1. If no camera faces the wanted way, the loop ends and nothing
            // changes.
            btn_turn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Camera.CameraInfo ci = new Camera.CameraInfo();
                        int num = Camera.getNumberOfCameras();
                        for (int i = 0; i < num; i++) {
                            Camera.getCameraInfo(i, ci);
                            if (StaticClass.cameraPosition == 1) {
                                MessageBox("前置摄像头");
                                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                    cameraId = i;
                                    try {
                                        // The old camera is fully stopped and released before
                                        // Camera.open, because a camera already held by this
                                        // process cannot be opened again until it is released.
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
                                    // callback to the new camera and starts its preview. The saved
                                    // settings let a later start open the same camera.
                                    initCamera();
                                    StaticClass.cameraPosition = 0;
                                    settingHelper.PutSetting("cameraPosition",
                                            StaticClass.cameraPosition + "");
                                    settingHelper.PutSetting("cameraId", String
                                            .valueOf(cameraId));
                                    return;
                                }
                            } else {
                                MessageBox("后置摄像头");
                                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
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
                                    settingHelper.PutSetting("cameraPosition",
                                            StaticClass.cameraPosition + "");
                                    settingHelper.PutSetting("cameraId", String
                                            .valueOf(cameraId));
                                    return;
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
                public void onClick(View v) {
                    try {
                        // Only OFF and TORCH are swapped, and any other mode is written back
                        // unchanged. A null flash mode makes the String switch throw
                        // NullPointerException, which is logged.
                        Camera.Parameters p = myCamera.getParameters();
                        switch (p.getFlashMode()) {
                            case Camera.Parameters.FLASH_MODE_OFF:
                                // 控制闪光灯为常亮
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                MessageBox("闪光灯常亮");
                                break;
                            case Camera.Parameters.FLASH_MODE_TORCH:
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                MessageBox("闪光灯关闭");
                                break;
                        }
                        myCamera.setParameters(p);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            btn_camera = (TextView) findViewById(R.id.btn_camera);
            // The first press (frameCount 0) gives StaticClass a fresh bitmapInfos map and
            // FrameFileCache for this capture. Every press then asks the next preview frame to be
            // taken, and the message names the number of that frame, e.g. 2 once one frame exists.
            btn_camera.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (frameCount == 0) {
                            StaticClass.bitmapInfos = new HashMap<>();
                            StaticClass.frameFileCache = new FrameFileCache(mContext);
                            frameIndex = 0;
                            frameCount = 0;
                        }
                        isTaking = true;
                        MessageBox("拍摄第" + (frameCount + 1) + "张");
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            // A user who is not logged in is offered the login screen, and a logged-in user
            // without VIP is offered the VIP screen. Accepting starts that activity and finishes
            // this one, while declining keeps the camera running. The same checks pick the size
            // scale in initCamera.
            if (!StaticClass.checkLogin()) {
                Alert(new String[]{"是否登录？",
                        "未登录用户可以使用低帧率，登录用户可以使用中帧率", "立即登录", "暂不登录"},
                        new AlertListener() {
                            public void Success() {
                                try {
                                    // 进入登录模块
                                    Intent intent = new Intent(mContext,
                                            LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                } catch (Exception e) {
                                    Logs.addLog(tag, e);
                                }
                            }
                        }, null);
            } else if (!StaticClass.checkVip()) {
                Alert(new String[]{"是否开通会员？",
                        "登录用户可以使用中帧率，会员可以使用高帧率", "开通会员", "暂不开通"},
                        new AlertListener() {
                            public void Success() {
                                try {
                                    // 进入会员模块
                                    Intent intent = new Intent(mContext,
                                            VipActivity.class);
                                    startActivity(intent);
                                    finish();
                                } catch (Exception e) {
                                    Logs.addLog(tag, e);
                                }
                            }
                        }, null);
            }
            // Only registers the surface callbacks. The camera is opened later, when
            // surfaceCreated fires.
            init();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Back finishes the activity, and volume up acts like the capture button. Returning true for
     * either key consumes it, so volume up does not change the volume. Every other key returns
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean Result = false;
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                Result = true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (frameCount == 0) {
                    StaticClass.bitmapInfos = new HashMap<>();
                    StaticClass.frameFileCache = new FrameFileCache(mContext);
                    frameIndex = 0;
                    frameCount = 0;
                }
                isTaking = true;
                MessageBox("拍摄第" + (frameCount + 1) + "张");
                Result = true;
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        return Result;
    }

    /**
     * Formats a millisecond duration as minutes:seconds, with both parts taken modulo 60. For
     * example, 125000 gives "02:05" and 3725000 gives "02:05" as well.
     */
    private String GetTime(long duration) {
        String Result = "";
        try {
            int seconds = (int) (duration / 1000) % 60;
            int minutes = (int) ((duration / (1000 * 60)) % 60);
            Result = String.format("%02d:%02d", minutes, seconds);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        return Result;
    }

    /**
     * Requests a whole-frame autofocus and returns true once the request is made. It returns false
     * when the camera is null or autoFocus throws.
     */
    private boolean focus(Camera.AutoFocusCallback callback) {
        try {
            Log.e(tag, "focus");
            myCamera.autoFocus(callback);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void init() {
        try {
            // Clears any frame data kept in StaticClass from an earlier capture.
            StaticClass.bitmapInfos = new HashMap<>();
            surfaceview = (SurfaceView) findViewById(R.id.surfaceview);
            // A tap focuses the whole frame, but only while the preview is running.
            surfaceview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isPreview) {
                        try {
                            if (myCamera != null) {
                                myCamera.autoFocus(autoFocusCallback);
                            }
                        } catch (Exception e) {
                            Logs.addLog(tag, e);
                        }
                    }
                }
            });
            // Touch down marks a focus in progress and focuses on the touched point. The listener
            // returns true for every event, so the view consumes the whole touch sequence.
            surfaceview.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            isFocus = true;
                            touchFocus(event.getX(), event.getY(), autoFocusCallback);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            isFocus = false;
                        }
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                    return true;
                }
            });
            // Registering this activity ties the camera's lifetime to the surface. The
            // push-buffers type is the one older Android versions need for a camera preview and is
            // ignored by newer ones.
            SurfaceHolder sh = surfaceview.getHolder();
            sh.addCallback(this);
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }

    }

    /**
     * Focuses on a touched point where the camera supports focus areas, and otherwise on the whole
     * frame. It returns false when there is no camera, the parameters cannot be read, or applying
     * the area fails.
     */
    private boolean touchFocus(final float x, final float y,
                               final Camera.AutoFocusCallback callback) {
        try {
            // 获取摄像头的Parameters
            Camera.Parameters params = null;
            if (myCamera == null)
                return false;
            try {
                params = myCamera.getParameters();
            } catch (Exception e) {
                Logs.addLog(tag, e);
                return false;
            }

            // 部分设备不支持setFocusAreas方法
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // SDK版本小于14，不支持特定位置对焦
                myCamera.autoFocus(callback);
            } else {
                // 设置聚焦区域
                if (params.getMaxNumFocusAreas() <= 0) {
                    // A camera reporting no focus areas gets a plain autofocus instead.
                    return focus(callback);
                }
                int halfTouchWidth = 300;
                int halfTouchHeight = 300;
                int left;
                int top;
                int right;
                int bottom;

                // Camera.Area coordinates run from -1000 to 1000 across the sensor, which the
                // portrait preview shows turned by 90 degrees, so the touch point is mapped there.
                float cx = y * 2000 / surfaceview.getHeight() - 1000;
                float cy = 1000 - x * 2000 / surfaceview.getWidth();
                // The rectangle reaches 300 either side of that point, and then only its edges
                // are clamped to the camera area range of -1000..1000. For example, a point at
                // (100,200) gives (-200,-100,400,500).
                left = (int) (cx - halfTouchWidth);
                top = (int) (cy - halfTouchHeight);
                right = (int) (cx + halfTouchWidth);
                bottom = (int) (cy + halfTouchHeight);
                // Because only the edges are clamped, a touch near a border gives a smaller area.
                // For example, cx=900 gives left 600 and right 1000, a width of 400 instead of
                // 600.
                if (left < -1000)
                    left = -1000;
                if (top < -1000)
                    top = -1000;
                if (right > 1000)
                    right = 1000;
                if (bottom > 1000)
                    bottom = 1000;
                List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                // Camera.Area weights run from 1 to 1000. With a single area, the weight has
                // nothing to be compared against.
                Camera.Area focusArea = new Camera.Area(new Rect(left, top, right,
                        bottom), 100);
                focusList.add(focusArea);
                params.setFocusAreas(focusList);

                // If setParameters rejects the area, no autofocus is started and false is
                // returned.
                try {
                    myCamera.setParameters(params);
                    myCamera.autoFocus(callback);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            // Reached only on SDK versions below 14, after the autoFocus call above.
            return focus(callback);
        } catch (Exception e) {
            Logs.addLog(tag, e);
            return focus(callback);
        }

    }

    // 停止拍摄
    private void stopTaking() {
        // Called from onPreviewFrame just after isTaking was cleared, so it returns early only if
        // a new capture request arrived in between.
        try {
            if (isTaking) {
                return;
            }
            Log.e("text", frameCount + "");
			showDialog(mContext, "正在处理");
			// Waits on a worker thread so the UI thread keeps running while the FrameThreads
			// finish. Looper.prepare gives this thread a message queue, which any Handler created
			// on it needs.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();

					try {
						// Polls every 500 ms until the map holds as many entries as frames taken.
						// There is no timeout, so the loop ends only when the counts match.
						while (frameCount != StaticClass.bitmapInfos.size()) {

							Thread.sleep(500);
							updateDialog("正在处理," + percent(frameCount, StaticClass.bitmapInfos.size()));
						}
						// 处理
						dismissDialog();
						// PreviewActivity is opened only when exactly two frames are stored. Any
						// other count shows an error and leaves this screen open.
						if (StaticClass.bitmapInfos.size() != 2) {
							MessageBox("长度错误");
						} else {
							// 进入预览
							Intent intent = new Intent(mContext,
									PreviewActivity.class);
							startActivity(intent);
							finish();
						}

					} catch (Exception e) {
						Logs.addLog(tag, e);
					}

				}
			}).start();

        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    // 初始化摄像头
    private void initCamera() {
        // Requires an open camera. An empty size list makes get(0) throw, and the catch at the end
        // then skips starting the preview.
        try {
            if (myCamera != null) {
                Camera.Parameters parameters = myCamera.getParameters();
                List<Camera.Size> pictureSizes = parameters
                        .getSupportedPictureSizes();
                List<Camera.Size> previewSizes = parameters
                        .getSupportedPreviewSizes();
                double value = 0;
                double valueMax1 = 0;
                double valueMax2 = 0;
                // Finds the largest width in each list, which is the base for the target width
                // below.
                for (int i = 0; i < pictureSizes.size(); i++) {
                    Camera.Size size = pictureSizes.get(i);
                    if (size.width > valueMax1) {
                        valueMax1 = size.width;
                    }
                }
                for (int i = 0; i < previewSizes.size(); i++) {
                    Camera.Size size = previewSizes.get(i);
                    if (size.width > valueMax2) {
                        valueMax2 = size.width;
                    }
                }
                // The target width is that maximum scaled by login state: 0.5 when not logged in,
                // 0.7 when logged in without VIP, and 0.9 for VIP. For example, a largest width of
                // 4000 gives targets of 2000, 2800 and 3600.
                if (!StaticClass.checkLogin()) {
                    value = 0.5;
                    valueMax1 *= value;
                    valueMax2 *= value;
                } else {
                    if (!StaticClass.checkVip()) {
                        value = 0.7;
                        valueMax1 *= value;
                        valueMax2 *= value;
                    } else {
                        value = 0.9;
                        valueMax1 *= value;
                        valueMax2 *= value;
                    }
                }

                // Chooses the first neighbouring pair whose widths lie on either side of the
                // target, and always keeps the first size of that pair. With widths 1920,1280,640
                // and a target of 960 this picks 1280; in the order 640,1280,1920 it picks 640. If
                // no pair brackets the target, or the list has one entry, the first listed size is
                // kept.
                width1 = pictureSizes.get(0).width;
                height1 = pictureSizes.get(0).height;
                for (int i = 0; i < pictureSizes.size() - 1; i++) {
                    Camera.Size size1 = pictureSizes.get(i);
                    Camera.Size size2 = pictureSizes.get(i + 1);
                    if (size1.width >= valueMax1 && size2.width <= valueMax1) {
                        width1 = size1.width;
                        height1 = size1.height;
                        break;
                    } else {
                        if (size2.width >= valueMax1
                                && size1.width <= valueMax1) {
                            width1 = size1.width;
                            height1 = size1.height;
                            break;
                        }
                    }
                }
                // Same pair search for the preview size, against the scaled preview width.
                width2 = previewSizes.get(0).width;
                height2 = previewSizes.get(0).height;
                for (int i = 0; i < previewSizes.size() - 1; i++) {
                    Camera.Size size1 = previewSizes.get(i);
                    Camera.Size size2 = previewSizes.get(i + 1);
                    if (size1.width >= valueMax2 && size2.width <= valueMax2) {
                        width2 = size1.width;
                        height2 = size1.height;
                        break;
                    } else {
                        if (size2.width >= valueMax2
                                && size1.width <= valueMax2) {
                            width2 = size1.width;
                            height2 = size1.height;
                            break;
                        }
                    }
                }
                // Stored before setSurfaceViewSize, which reads these two fields.
                previewWidth = width2;
                previewHeight = height2;
                setSurfaceViewSize();
                parameters.setPictureSize(width1, height1);
                parameters.setPreviewSize(width2, height2);
                // The next frame reads the new size, which differs between cameras.
                previewSize = null;
                // Routes every preview frame to onPreviewFrame.
                myCamera.setPreviewCallback(this);
                // Position 1 always uses a fixed 90-degree turn. Other positions compute the turn
                // from the camera's mounting angle and the current display rotation.
                if (StaticClass.cameraPosition == 1) {
                    myCamera.setDisplayOrientation(90);
                } else {
                    int rotation = 0;
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    switch (getWindowManager().getDefaultDisplay().getRotation()) {
                        case Surface.ROTATION_0:
                            rotation = 0;
                            break;
                        case Surface.ROTATION_90:
                            rotation = 90;
                            break;
                        case Surface.ROTATION_180:
                            rotation = 180;
                            break;
                        case Surface.ROTATION_270:
                            rotation = 270;
                            break;
                    }
                    // A front camera mirrors the image, so its angle is added to the display
                    // rotation and then reversed. For example, orientation 270 at display rotation
                    // 0 gives 270, then (360-270)%360 = 90. A back camera at orientation 90 and
                    // display rotation 0 gives (90-0+360)%360 = 90.
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotation = (cameraInfo.orientation + rotation) % 360;
                        rotation = (360 - rotation) % 360; // compensate the
                        // mirror
                    } else { // back-facing
                        rotation = (cameraInfo.orientation - rotation + 360) % 360;
                    }
                    myCamera.setDisplayOrientation(rotation);
                }
                // Picture and preview sizes take effect here, before the preview starts below.
                myCamera.setParameters(parameters);
            }
            // finish() does not return. With a null camera, startPreview below throws, the catch
            // logs it, and isPreview and isReady stay unchanged.
            if (myCamera == null) {
                finish();
            }
            myCamera.startPreview();
            isPreview = true;
            isReady=true;
            // Runs on the calling thread's looper. After 200 ms it starts an autofocus, but only
            // for position 1.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (StaticClass.cameraPosition == 1) {
                            if (myCamera != null) {
                                myCamera.autoFocus(autoFocusCallback);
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

    // 设置控件大小
    private void setSurfaceViewSize() {
        // The preview appears turned by 90 degrees, so the preview width runs down the screen. The
        // height keeps the aspect ratio: a screen width of 1080 with a 1920x1080 preview gives
        // 1080*1920/1080 = 1920. Multiplying first keeps integer precision.
        ViewGroup.LayoutParams ll = surfaceview.getLayoutParams();
        ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ll.height = screenWidth * previewWidth / previewHeight;
        surfaceview.setLayoutParams(ll);
    }

    @Override
    protected void onDestroy() {
        try {

            // Stops the preview if it is running, detaches the surface and callback, and releases
            // the camera so other apps can open it.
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
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }

            // Ends the sensor events that onCreate started.
            sensorControler.onStop();
            System.gc();
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            // Restarts the preview only for a camera that initCamera has already set up and that
            // onPause stopped.
            if (myCamera != null && isReady) {
                try {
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
            // onResume restarts the preview if the surface stays; if it goes, surfaceDestroyed
            // releases the camera and surfaceChanged starts a new preview through initCamera.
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

    /**
     * The holder must be stored before openCamera, which attaches the preview to it.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        openCamera();
    }

    /**
     * Every surface change reruns the whole of initCamera. Sizes come from the camera's own lists,
     * not from width and height.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
                               int height) {
        this.surfaceHolder = surfaceHolder;
        initCamera();
    }

    /**
     * The camera is released with its surface; surfaceCreated opens it again.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so no later call attaches a camera to a surface that is gone.
        this.surfaceHolder = null;
        try {
            if (myCamera != null) {
                // The callback is removed before stopping, so no frame arrives for a camera that
                // is being released.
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

    /**
     * Each capture request takes exactly one frame, and the data goes to a FrameThread together
     * with its index and the cached preview size.
     */
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // The preview size is read from the first frame after initCamera and then kept.
            if (previewSize == null) {
                previewSize = camera.getParameters().getPreviewSize();
            }
            // Every frame without a pending request returns here after the size check.
            if (!isTaking) {
                return;
            }
            // Cleared first, so the following frames are skipped until the next request.
            isTaking = false;
            if (myCamera == null) {
                return;
            }
            if (camera == null) {
                return;
            }
            // The FrameThread does its work off the preview callback. frameCount and frameIndex
            // advance only after it starts.
            FrameThread frameThread = new FrameThread();
            frameThread._data = data;
            frameThread.index = frameIndex;
            frameThread.previewSize = previewSize;
            frameThread.start();
            frameCount++;
            frameIndex++;
            // The second frame ends the capture and starts the wait for both frames to be stored.
            if (frameCount == 2) {
                stopTaking();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Opens the camera chosen by cameraId and attaches it to the current holder. If Camera.open
     * throws, myCamera stays null. If attaching fails, the camera is released and set to null, and
     * initCamera then finishes the activity.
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
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }
}
