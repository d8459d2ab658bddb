/*
 * Converts one preview frame away from the main thread and records the result under its index in
 * the shared frame map. Callers set _data, index and previewSize before start(). run builds the
 * pixels with nv21ToArgb and hands the bitmap to the frame cache. It always publishes in finally,
 * putting an empty BitmapClass if anything failed.
 */
package cn.wellevex.classes;

import android.graphics.Bitmap;
import android.hardware.Camera;

/**
 * Turns one NV21 preview frame into a Bitmap, caches it through StaticClass.frameFileCache and
 * puts the result into StaticClass.bitmapInfos under its index. Exactly one entry is put, even
 * when caching fails, because the screens wait until the map holds one entry per thread.
 */
public class FrameThread extends Thread {
    String tag = "FrameThread";
    public byte[] _data;
    public int index;
    public Camera.Size previewSize;

    @Override
    public void run() {
        BitmapClass bitmapClass = new BitmapClass();
        try {
            int width = previewSize.width;
            int height = previewSize.height;
            Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(_data, width, height), width, height, Bitmap.Config.ARGB_8888);
            bitmapClass = StaticClass.frameFileCache.addFrameCache(index, bitmap);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        } finally {
            // Several frame threads run at once.
            synchronized (StaticClass.class) {
                StaticClass.bitmapInfos.put(String.valueOf(index), bitmapClass);
            }
        }
    }

    /**
     * NV21: a full-size Y plane, then one interleaved V,U pair for each 2x2 block of pixels.
     */
    private int[] nv21ToArgb(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two pixel rows. At 320x240, rows 0 and 1 both read from
            // offset 76800, the first byte after the Y plane.
            int uvRow = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = data[j * width + i] & 0xff;
                // Clearing the low bit makes columns 2k and 2k+1 share the same V,U pair.
                int uv = uvRow + (i & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                // Fixed-point factors scaled by 1024: 1436/1024 ≈ 1.402 and 1815/1024 ≈ 1.772.
                // With neutral chroma (V = U = 0), r, g and b all equal y, giving grey.
                int r = clamp(y + (1436 * v >> 10));
                int g = clamp(y - ((352 * u + 731 * v) >> 10));
                int b = clamp(y + (1815 * u >> 10));
                pixels[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    private int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
