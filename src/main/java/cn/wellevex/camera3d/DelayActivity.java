/*
 * Adjusts the inherited capture screen after its own setup has run: it stretches the frame period
 * and replaces the hold-to-record touch handling with a click that toggles recording through the
 * volume-up key path.
 */
package cn.wellevex.camera3d;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import cn.wellevex.classes.Logs;

/**
 * 延时拍摄: the capture screen of CameraActivity, except that a tap on the record button starts
 * recording and the next tap stops it, and a frame is kept every 5 x FRAME_PERIOD ms.
 */
public class DelayActivity extends CameraActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "DelayActivity";
        try {
            // Multiplies whatever period the parent set. The delay test traces a logged-in 400 ms
            // becoming 2000 ms.
            FRAME_PERIOD = FRAME_PERIOD * 5;
            btn_camera.setOnTouchListener(null);
            btn_camera.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The volume-up key already starts and stops recording in turn.
                    onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
                }
            });
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }
}
