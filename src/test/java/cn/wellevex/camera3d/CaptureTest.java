/*
 * Robolectric tests of the capture screens. Each case opens a screen over a faked back and front
 * camera and an accelerometer, and raises its surface. It then feeds synthetic NV21 frames through
 * the camera's preview callback. Afterwards it checks bitmapInfos, the stored settings and the
 * next started screen. Frames are converted on FrameThread workers, so results are awaited by
 * polling. The lifecycle cases drive the ActivityController kept in controller to check that the
 * camera, the sensor listener and the handler are released.
 */
package cn.wellevex.camera3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.wellevex.classes.BitmapClass;
import cn.wellevex.classes.Md5;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    Application app;
    ShadowSensorManager sensors;
    Sensor accelerometer;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Clears camera info left by earlier tests so that ids 0 and 1 are exactly the back and
        // front cameras added below.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Back sensor mounted at 90 degrees and front at 270, the portrait layout the focus and
        // frame-turn checks below depend on.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Registering the sensor lets SensorControler.onStart find an accelerometer. Without it,
        // getDefaultSensor gives null and no listener is registered.
        sensors.addSensor(accelerometer);
    }

    /**
     * Sets the fields the membership checks read, so checkLogin and checkVip both pass without any
     * request.
     */
    private static void loginAsVip() {
        StaticClass.userid = "7";
        StaticClass.tel = "13800000007";
        StaticClass.vip = "1";
    }

    /**
     * Holds the controller of the last opened screen, so a test can drive that screen's lifecycle
     * after open returns.
     */
    ActivityController<? extends Activity> controller;

    /** The surface comes up as on a device: created, then changed; the screen opens the camera. */
    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> built = Robolectric.buildActivity(type).setup();
        controller = built;
        T screen = built.get();
        // Fired only after setup, once the screen has registered its surface callbacks; before
        // that the holder has none to call.
        surfaceUp(screen);
        return screen;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(Activity screen) {
        SurfaceView surface = screen.findViewById(R.id.surfaceview);
        return shadowOf(surface).getFakeSurfaceHolder();
    }

    private static void surfaceUp(Activity screen) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(screen);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 1080x1920 is a portrait surface, the size the focus and preview-size cases also use.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
    }

    private static Camera camera(Activity screen) {
        // Read by field name, so any screen type can be passed as a plain Activity.
        return ReflectionHelpers.getField(screen, "myCamera");
    }

    /** One NV21 preview frame of the 320x240 preview: a grey ramp with neutral colour. */
    private static void frame(Camera camera) {
        frame(camera, 320, 240);
    }

    private static void frame(Camera camera, int width, int height) {
        // NV21 takes 1.5 bytes per pixel: 320x240 gives 76800 luma bytes plus 38400 chroma bytes,
        // 115200 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            // Luma ramps from 0 to 255 and wraps, so every value appears.
            nv21[i] = (byte) (i % 256);
        }
        for (int i = width * height; i < nv21.length; i++) {
            // 128 is zero chroma, so FrameThread turns each pixel into the grey of its luma.
            nv21[i] = (byte) 128;
        }
        // Calls the preview callback the screen installed, as a camera would for each frame.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Intent waitForStart(Class<?> type) {
        // peek leaves the intent queued, so the get on the next line still returns it.
        TestSupport.waitFor(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Checks the class too, so a start of some other screen fails instead of passing.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void gifTwoShotsGiveTwoTurnedFramesAndOpenThePreview() {
        GifActivity screen = open(GifActivity.class);
        // The preview runs as soon as the surface is up, before any press.
        assertTrue(shadowOf(screen.myCamera).isPreviewing());
        screen.findViewById(R.id.btn_camera).performClick();
        // Each click keeps only the next frame that arrives.
        frame(screen.myCamera);
        frame(screen.myCamera); // no press: not kept
        screen.findViewById(R.id.btn_camera).performClick();
        frame(screen.myCamera);
        // Two kept shots are enough for the screen to open the preview by itself.
        waitForStart(PreviewActivity.class);

        assertEquals(2, StaticClass.bitmapInfos.size());
        for (String key : new String[]{"0", "1"}) {
            BitmapClass frame = StaticClass.bitmapInfos.get(key);
            // Width and height are swapped: the 320x240 frame is turned for the back camera's
            // 90-degree mounting.
            assertEquals(240, frame.bitmapCache.getWidth());
            assertEquals(320, frame.bitmapCache.getHeight());
            // Cache files are named by the MD5 of the frame index, under the app's external
            // "frames" folder.
            File cache = new File(app.getExternalFilesDir("frames"), Md5.encrypt(key) + ".cache");
            assertEquals(cache.getAbsolutePath(), frame.cachePath);
            assertTrue(cache.length() > 0);
        }
    }

    @Test
    public void cameraKeepsOneFramePerPeriodWhileHeldAndNeedsFiveFrames() {
        loginAsVip();
        CameraActivity screen = open(CameraActivity.class);
        // As a VIP the screen shows the high rate, which the later 420 ms sleeps rely on.
        assertEquals("帧率：高", ((TextView) screen.findViewById(R.id.txt_fps)).getText().toString());
        TextView record = screen.findViewById(R.id.btn_camera);

        // CameraActivity records while the button is held, so touch down and touch up stand for
        // press and release.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        frame(screen.myCamera);
        frame(screen.myCamera); // within 400 ms of the last kept frame
        assertEquals(1, screen.frameCount);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // On release with fewer than five frames, the screen shows a toast and neither opens the
        // preview nor closes.
        TestSupport.waitFor("录制长度不够", () -> "录制长度不够".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 5; i++) {
            // 420 ms exceeds the 400 ms period, so every frame in this loop is kept.
            sleep(420);
            frame(screen.myCamera);
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitForStart(PreviewActivity.class);
        // Five frames, the minimum, are enough to go on to the preview.
        assertEquals(5, StaticClass.bitmapInfos.size());
    }

    @Test
    public void notLoggedInGetsTheLowRateAndTheLoginPrompt() {
        CameraActivity screen = open(CameraActivity.class);
        // Lets the screen's posted work run, which brings up the login prompt.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("帧率：低", ((TextView) screen.findViewById(R.id.txt_fps)).getText().toString());
        // Without a login the period is 800 ms, twice the VIP's 400 ms.
        assertEquals(800, screen.FRAME_PERIOD);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否登录？", shadowOf(prompt).getTitle().toString());
        // Accepting the prompt opens the login screen and closes this one.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForStart(LoginActivity.class);
        assertTrue(screen.isFinishing());
    }

    private static void setPeriod(DiskActivity screen, String seconds) {
        // Tapping the period label opens a dialog whose view is an EditText, and the positive
        // button confirms the seconds entered.
        screen.findViewById(R.id.txt_disk).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(seconds);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void diskStoresItsPeriodAndStopsByItselfAfterIt() {
        DiskActivity screen = open(DiskActivity.class);
        SettingHelper settings = new SettingHelper(app);
        // 30 seconds is stored as soon as the screen first opens.
        assertEquals("30", settings.GetSetting("disk_time"));
        setPeriod(screen, "0");
        // Zero is refused with a toast, and the stored value stays at 30.
        assertEquals("不能小于0", ShadowToast.getTextOfLatestToast());
        assertEquals("30", settings.GetSetting("disk_time"));
        setPeriod(screen, "1");
        assertEquals("1", settings.GetSetting("disk_time"));
        assertEquals("转盘周期：1秒", ((TextView) screen.findViewById(R.id.txt_disk)).getText().toString());

        // not logged in: 12 frames a turn, one every 83 ms
        screen.findViewById(R.id.btn_camera).performClick();
        // Six frames 100 ms apart, each past the 83 ms gap, are all kept before the turn is over.
        for (int i = 0; i < 6; i++) {
            sleep(100);
            frame(screen.myCamera);
        }
        // Nothing starts while the main looper's clock stands still, even though real time has
        // passed.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Advancing the looper by one second, the period set above, ends the turn and opens the
        // preview.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitForStart(PreviewActivity.class);
        // Only the six frames fed before the stop are kept.
        assertEquals(6, StaticClass.bitmapInfos.size());
    }

    @Test
    public void delayTapsStartAndStopAndKeepsAFrameEveryFivePeriods() {
        loginAsVip();
        DelayActivity screen = open(DelayActivity.class);
        TextView record = screen.findViewById(R.id.btn_camera);
        // A single click starts recording here, unlike CameraActivity's held button.
        record.performClick();
        frame(screen.myCamera);
        sleep(500); // past CameraActivity's 400 ms, within the time-lapse's 2000 ms
        frame(screen.myCamera);
        // Shows that the period is the multiplied one: CameraActivity alone would have kept this
        // second frame.
        assertEquals(1, screen.frameCount);
        for (int i = 0; i < 4; i++) {
            screen.lastTime -= 2000; // as if the time-lapse period had passed
            frame(screen.myCamera);
        }
        // Four shifted frames plus the first make five, the minimum for a preview.
        assertEquals(5, screen.frameCount);
        // The second click stops recording and leads to the preview.
        record.performClick();
        waitForStart(PreviewActivity.class);
        assertEquals(5, StaticClass.bitmapInfos.size());
    }

    /**
     * Touches the preview at a fraction of its size and gives the focus area the camera was set to:
     * sensor coordinates, -1000 to 1000, which the portrait preview shows turned by 90 degrees.
     */
    private static Rect touchFocus(Activity screen, float across, float down) {
        Camera camera = camera(screen);
        Camera.Parameters parameters = camera.getParameters();
        // Allows one focus area, so the rectangle the screen computes can be set on the
        // parameters.
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);
        View surface = screen.findViewById(R.id.surfaceview);
        // Touch coordinates are fractions of the laid-out surface, so 0.5, 0.5 is its centre.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                across * surface.getWidth(), down * surface.getHeight(), 0));
        return camera.getParameters().getFocusAreas().get(0).rect;
    }

    @Test
    public void everyCameraScreenFocusesWhereTheTouchIsOnTheSensor() {
        for (Class<? extends Activity> type : Arrays.asList(GifActivity.class, CameraActivity.class, DiskActivity.class)) {
            Activity screen = open(type);
            // the screen's top left is the sensor's bottom left; clamped at the edges
            assertEquals(type.getSimpleName(), new Rect(-1000, 700, -700, 1000), touchFocus(screen, 0, 0));
            // The centre maps to sensor point 0,0, and the area is a 600-unit square around it.
            assertEquals(type.getSimpleName(), new Rect(-300, -300, 300, 300), touchFocus(screen, 0.5f, 0.5f));
            // Each screen is torn down before the next one opens, so only one holds the camera at
            // a time.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void everyCameraScreenReleasesTheCameraWithItsSurfaceAndRestartsThePreview() {
        for (Class<? extends Activity> type : Arrays.asList(GifActivity.class, CameraActivity.class, DiskActivity.class)) {
            Activity screen = open(type);
            Camera first = camera(screen);
            // another screen over it, the surface stays
            controller.pause();
            // Pausing stops the preview, and resuming restarts it on the same camera object.
            assertFalse(shadowOf(first).isPreviewing());
            controller.resume();
            assertTrue(type.getSimpleName(), shadowOf(first).isPreviewing());

            // left and come back: the surface goes with the camera, and both come again
            controller.pause().stop();
            ShadowSurfaceView.FakeSurfaceHolder holder = holder(screen);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Stopping does not destroy the fake surface, so the test fires surfaceDestroyed
                // itself, as the system would on leaving.
                callback.surfaceDestroyed(holder);
            }
            assertTrue(type.getSimpleName(), shadowOf(first).isReleased());
            controller.restart().resume();
            surfaceUp(screen);
            Camera second = camera(screen);
            // A different Camera object shows that the released one was not reused.
            assertNotSame(first, second);
            assertTrue(type.getSimpleName(), shadowOf(second).isPreviewing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theRecordingClockStopsWithTheScreen() {
        for (Class<? extends Activity> type : Arrays.asList(CameraActivity.class, DiskActivity.class)) {
            Activity screen = open(type);
            // The screen's handler is kept so its queue can be inspected after destroy.
            Handler handler = ReflectionHelpers.getField(screen, "handler");
            controller.pause().stop().destroy();
            // The sleeps and the idle let any pending or in-flight tick run, so a timer that
            // rescheduled itself would remain as a queued message 0.
            sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(300);
            assertFalse(type.getSimpleName(), handler.hasMessages(0));
        }
    }

    /**
     * The camera now offers only sizes above the target width (half the widest, not logged in):
     * the first one is used, and frames taken after it are read at that size.
     */
    @Test
    public void gifAndCameraUseAnOfferedSizeAndReadFramesAtTheNewSize() {
        for (Class<? extends Activity> type : Arrays.asList(GifActivity.class, CameraActivity.class)) {
            // Reset for each screen, because the wait below expects bitmapInfos to hold exactly
            // one frame.
            TestSupport.reset();
            Activity screen = open(type);
            Camera camera = camera(screen);
            frame(camera); // at the first size, nothing kept
            Camera.Parameters parameters = camera.getParameters();
            // Starts a new list of offered sizes, to which only the two below are added.
            shadowOf(parameters).initSupportedPreviewSizes();
            shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
            shadowOf(parameters).addSupportedPreviewSize(1280, 720);
            camera.setParameters(parameters);
            // A new surface change makes the screen pick its preview size again from what is
            // offered now.
            holder(screen).emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
            assertEquals(type.getSimpleName(), 1920, shadowOf(camera.getParameters()).getPreviewWidth());
            assertTrue(shadowOf(camera).isPreviewing());

            if (screen instanceof CameraActivity) {
                // Each screen is armed its own way: held for CameraActivity, clicked for
                // GifActivity.
                screen.findViewById(R.id.btn_camera).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            } else {
                screen.findViewById(R.id.btn_camera).performClick();
            }
            // A 1920x1080 frame, 3110400 bytes, matching the preview size now set.
            frame(camera, 1920, 1080);
            TestSupport.waitFor("the frame", () -> StaticClass.bitmapInfos.size() == 1);
            Bitmap kept = StaticClass.bitmapInfos.get("0").bitmapCache;
            // Cross-multiplies the sides, so the kept bitmap may be scaled but must be the frame
            // turned upright: width/height = 1080/1920.
            assertEquals(type.getSimpleName(), 1920 * kept.getWidth(), 1080 * kept.getHeight());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void switchFlashTouchFocusAndSensorRefocus() {
        GifActivity screen = open(GifActivity.class);
        Camera.Parameters parameters = screen.myCamera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        // Flash off and one focus area are set first, so the toggle and the touch start from a
        // known state.
        screen.myCamera.setParameters(parameters);

        screen.findViewById(R.id.btn_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, screen.myCamera.getParameters().getFlashMode());
        // A second click returns to off, so the button toggles between these two modes only.
        screen.findViewById(R.id.btn_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, screen.myCamera.getParameters().getFlashMode());

        // the phone moves, then holds still: one refocus
        assertFalse(shadowOf(screen.myCamera).hasRequestedAutoFocus());
        // Readings at 0, 100, 300 and 700 ms: the jump at 100 ms is a move of 4.0, the 300 ms
        // reading is too soon, and 700 ms is 600 ms after the move.
        float[][] readings = {{0, 0, 9.8f}, {3, 1, 9.8f}, {3, 1, 9.8f}, {3, 1, 9.8f}};
        long[] millis = {0, 100, 300, 700};
        for (int i = 0; i < readings.length; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(readings[i]).setTimestamp(millis[i] * 1000000L).build());
            // Checked after every event, so a focus request that came too early would fail at
            // once.
            assertEquals(i == 3, shadowOf(screen.myCamera).hasRequestedAutoFocus());
        }

        assertEquals(new Rect(-300, -300, 300, 300), touchFocus(screen, 0.5f, 0.5f));

        // Switching opens camera id 1, the front one, and stores both the position and the id.
        screen.findViewById(R.id.btn_turn).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Position 0 is the front camera in StaticClass's numbering while its camera id is 1, so
        // the two settings use different codes.
        assertEquals(0, StaticClass.cameraPosition);
        SettingHelper settings = new SettingHelper(app);
        assertEquals("0", settings.GetSetting("cameraPosition"));
        assertEquals("1", settings.GetSetting("cameraId"));

        // The sensor listener is registered while the screen runs and is gone once the screen has
        // passed through pause, stop and destroy.
        assertFalse(sensors.getListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
