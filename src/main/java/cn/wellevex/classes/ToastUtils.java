/*
 * Returns the toast without showing it, so the caller must call show() itself.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
