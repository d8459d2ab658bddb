/*
 * Holder for one saved frame: its index, its file path and a scaled bitmap.
 */
package cn.wellevex.classes;

import android.graphics.Bitmap;

public class BitmapClass {
    public int index = 0;
    public String cachePath = "";
    public Bitmap bitmapCache = null;
}
