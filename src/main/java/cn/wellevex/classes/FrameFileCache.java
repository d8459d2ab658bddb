/*
 * Saves camera frames as JPEG files in the app's external "frames" directory and returns each one
 * as a BitmapClass holding a smaller in-memory copy. addFrameCache rotates the frame by 90
 * degrees, writes it at full size to a file named by the MD5 hex of its index, and then scales the
 * bitmap down to at most 900 pixels wide. The constructor must run successfully first, since it
 * sets the SAVE_PATH prefix that every file name uses.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FrameFileCache {
    String tag = "FrameFileCache";
    private Context mContext;
    private String SAVE_PATH = "";
    private File diskCacheDir = null;

    public FrameFileCache(Context context) {
        try {
            mContext = context;
            // getExternalFilesDir can return null when external storage is unavailable. The
            // resulting exception is logged and SAVE_PATH stays empty, so later file names carry
            // no directory.
            SAVE_PATH = mContext.getExternalFilesDir("frames").getAbsolutePath() + "/";
            diskCacheDir = new File(SAVE_PATH);
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Fields are filled only after every step succeeds, so on failure the caller gets index 0, an
     * empty path and a null bitmap; check bitmapCache for null.
     */
    public BitmapClass addFrameCache(int nIndex, Bitmap bitmap) {
        BitmapClass bmClass = new BitmapClass();
        try {
            // A 90-degree turn swaps the dimensions, e.g. a 1920x1080 frame becomes 1080x1920, and
            // the saved file holds the rotated image.
            Bitmap mBitmap = rotateToDegrees(bitmap, 90);
            String cachePath = getCacheFileName(String.valueOf(nIndex));
            File mFile = new File(cachePath);
            // Saving the same index again overwrites the earlier file.
            if (mFile.exists()) mFile.delete();
            FileOutputStream fos = new FileOutputStream(mFile);
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Scaling happens after the write, so the file keeps full resolution. A 1080x1920
            // frame scales by 900/1080, about 0.833, and becomes 900x1600.
            mBitmap = resizeBitmap(mBitmap, 900);
            bmClass.index = nIndex;
            bmClass.bitmapCache = mBitmap;
            bmClass.cachePath = cachePath;
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        return bmClass;
    }

    public Bitmap rotateToDegrees(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(degrees);
        // Passing true filters the pixels while rotating; the source bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        cachePath = context.getExternalFilesDir(uniqueName).getAbsolutePath() + "/";
        return new File(cachePath);
    }

    /**
     * Returns the MD5 digest as lowercase hex. If MD5 is unavailable it falls back to the decimal
     * String.hashCode of the key.
     */
    private String hashKey(String key) {
        String hashedKey = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(key.getBytes());
            hashedKey = byteToHexString(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            hashedKey = String.valueOf(key.hashCode());
        }
        return hashedKey;
    }

    private String byteToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < bytes.length; ++idx) {
            // Masking with 0xFF turns the signed byte into 0 to 255. A single hex digit is padded
            // with 0, so each byte adds two characters and an MD5 key is 32 characters long.
            String string = Integer.toHexString(bytes[idx] & 0xFF);
            if (string.length() == 1) {
                sb.append('0');
            }
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * The file holds JPEG data even though its name ends in ".cache".
     */
    public String getCacheFileName(String key) {
        String cacheKey;
        cacheKey = hashKey(key);
        return SAVE_PATH + cacheKey + ".cache";
    }

    private Bitmap resizeBitmap(Bitmap bm, int newWidth) throws Exception {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scale = (float) newWidth / width;
        // Never enlarges: a bitmap already 900 pixels wide or narrower comes back as the same
        // object.
        if (scale >= 1) return bm;
        return Bitmap.createScaledBitmap(bm, newWidth, (int) (height * scale), false);
    }

}
