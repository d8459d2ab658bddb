/*
 * Has another app record a video, shows a frame from its start, and on request samples frames from
 * it for a later screen. A click on layout_video starts the capture intent with request code 1.
 * onActivityResult turns the returned URI into a file path with getRealFilePath and calls
 * GetPreview. A click on layout_work runs SolveVideo on a new thread, which refills the shared
 * StaticClass.bitmapInfos map and writes one WEBP file per kept frame. PreviewActivity starts only
 * when at least five frames were kept. The frame-rate label and the prompt shown on entry branch
 * on StaticClass.checkLogin and checkVip.
 */
package cn.wellevex.camera3d;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.BitmapClass;
import cn.wellevex.classes.FrameFileCache;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class VideoActivity extends BaseActivity {
    /**
     * Source label passed to every Logs.addLog call in this class.
     */
    String tag = "VideoActivity";
    ImageView img_preview;
    RelativeLayout layout_video;
    String video_path = "";
    LinearLayout layout_work;
    TextView txt_fps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            layout_video = findViewById(R.id.layout_video);
            layout_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_VIDEO_CAPTURE hands recording to whichever app handles it. With
                        // no output extra set, that app returns the recording's URI as the result
                        // intent's data.
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            img_preview = findViewById(R.id.img_preview);
            layout_work = findViewById(R.id.layout_work);
            layout_work.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // video_path stays empty until a recording's path comes back in
                        // onActivityResult, and is null when the URI gave no path.
                        if (video_path == null || video_path.equalsIgnoreCase("")) {
                            MessageBox("请先录制视频");
                            return;
                        }
                        // Extraction runs on the thread below rather than the UI thread, and the
                        // worker closes this dialog itself.
                        showDialog(mContext, "正在处理");
                        new Thread() {
                            public void run() {
                                try {
                                    boolean state = SolveVideo();
                                    // Dismissed before the state check so the dialog closes on
                                    // both outcomes. On failure SolveVideo has already shown a
                                    // message or logged the exception.
                                    dismissDialog();
                                    if (!state) {
                                        return;
                                    }
                                    // Needs five kept frames. An 8,000 ms recording at two per
                                    // second gives total 16 and passes, while 4,000 ms at one per
                                    // second gives 4 and is refused.
                                    if (StaticClass.bitmapInfos.size() < 5) {
                                        MessageBox("录制长度不够");
                                        return;
                                    }

                                    //进入后期处理
                                    Intent intent = new Intent(mContext, PreviewActivity.class);
                                    // No extras are sent, so the next screen gets the frames only
                                    // through StaticClass.bitmapInfos and the cache files. finish
                                    // closes this screen.
                                    startActivity(intent);
                                    finish();
                                } catch (Exception e) {
                                    Logs.addLog(tag, e);
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            txt_fps = findViewById(R.id.txt_fps);
            // One of three labels: low when not logged in, medium when logged in without checkVip
            // passing, and high when both pass.
            String fps = "低";
            if (StaticClass.checkLogin()) {
                fps = "中";
                if (StaticClass.checkVip()) {
                    fps = "高";
                }
            }
            txt_fps.setText("帧率：" + fps);
            txt_fps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent;
                        // A user who is not logged in sees the login hint and goes to
                        // LoginActivity. A logged-in user goes straight to VipActivity with no
                        // message. The screen finishes in both cases.
                        if (!StaticClass.checkLogin()) {
                            MessageBox("登录用户可以使用中帧率");
                            intent = new Intent(mContext, LoginActivity.class);
                        } else {
                            intent = new Intent(mContext, VipActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            //弹出提示信息
            if (!StaticClass.checkLogin()) {
                // The prompt on entry offers login to users who are not logged in and VIP to
                // logged-in users without it, and shows nothing otherwise. Only a Success listener
                // is given.
                Alert(new String[]{"是否登录？", "未登录用户可以使用低帧率，登录用户可以使用中帧率", "立即登录", "暂不登录"}, new AlertListener() {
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
            } else {
                if (!StaticClass.checkVip()) {
                    Alert(new String[]{"是否开通会员？", "登录用户可以使用中帧率，会员可以使用高帧率", "开通会员", "暂不开通"}, new AlertListener() {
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
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is read, so a cancelled recording leaves video_path
        // unchanged. A null URI or an unhandled scheme yields null, which the work click treats as
        // no recording.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            //数据转化
            Uri uri = data.getData();
            video_path = getRealFilePath(mContext, uri);
            GetPreview();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no scheme or a file scheme, the URI's own path is used. With a content scheme, the DATA
     * column of the first row is read. Any other scheme, a null cursor, an empty result or an
     * absent column gives null.
     */
    private String getRealFilePath(Context context, Uri uri) {
        if (null == uri) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // The Images DATA constant names MediaStore's shared path column, which video rows
            // carry too.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    // getColumnIndex returns -1 for an absent column, and passing that to
                    // getString would throw.
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whenever the query returned one, including when moveToFirst
                // found no row.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Puts a thumbnail from the recording's start into img_preview. The 1 is in microseconds, and
     * without an option the nearest sync frame is returned.
     */
    private void GetPreview() {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(video_path);
                Bitmap bitmap = mmr.getFrameAtTime(1);
                img_preview.setImageBitmap(bitmap);

            } catch (Exception e) {
                Logs.addLog(tag, e);
            } finally {
                // Released in finally so the native retriever is freed even if setDataSource
                // fails.
                mmr.release();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Returns true once every sample time has been tried. It returns false for a video over ten
     * minutes or on any exception. The map is replaced first, so a failure leaves it empty or
     * partial.
     */
    private boolean SolveVideo() {
        boolean state = false;
        try {
            StaticClass.bitmapInfos = new HashMap<String, BitmapClass>();
            //获取每秒的预览图
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video_path);

            // The duration metadata is milliseconds as a string. A null value makes
            // Integer.valueOf throw, which ends in the catch with false.
            int all_duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Truncating division means 600,999 ms still counts as 600 seconds and passes, while
            // 601,000 ms is refused.
            if (all_duration / 1000 > 60 * 10) {
                MessageBox("最大视频长度10分钟");
                retriever.release();
                return false;
            }


            // fps becomes 2 only when both checks pass, giving a 500 ms interval. Otherwise it is
            // 1 and the interval is 1000 ms.
            long fps = 1;
            if (StaticClass.checkLogin() && StaticClass.checkVip())
                fps = 2;

            //默认为1帧
            long timeInterval = 1000 / fps;

            // For example, 7,300 ms at 1000 ms gives total 7, so frames are taken at 1 s through 7
            // s and the last 300 ms is never sampled.
            int total = (int) (all_duration / timeInterval);
            int index = 0;
            // Keys and file names use index, which counts the frames kept. The time is passed in
            // microseconds: i = 2 at 1000 ms is 2,000,000 µs.
            for (int i = 1; i <= total; i++) {
                //getFrameAtTime的微秒
                Bitmap bitmap = retriever.getFrameAtTime(i * timeInterval * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                // A time at the very end of the video can give no frame.
                if (bitmap == null) {
                    continue;
                }


                //保存进入缓存
                FrameFileCache frameFileCache = new FrameFileCache(mContext);
                // The index doubles as the file name and the map key, so the same index reuses the
                // same path across runs.
                String filePath = frameFileCache.getCacheFileName(String.valueOf(index));
                File saveFile = new File(filePath);
                // An existing file at this path from an earlier run is deleted before writing.
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                // The stream is closed by try-with-resources even if compress throws. The file
                // holds the full-size frame and the map the reduced one.
                try (FileOutputStream saveImgOut = new FileOutputStream(saveFile)) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, saveImgOut);
                    saveImgOut.flush();
                }

                BitmapClass bitmapClass = new BitmapClass();
                bitmapClass.index = index;
                // Caps the in-memory copy at 900 px wide. A narrower frame is kept as the same
                // Bitmap object.
                bitmapClass.bitmapCache = resizeBitmap(bitmap, 900);
                bitmapClass.cachePath = filePath;
                // HashMap iteration order is not key order, so BitmapClass.index carries the
                // sequence.
                StaticClass.bitmapInfos.put(String.valueOf(index), bitmapClass);
                index++;

                // Progress counts every attempted time i, including those skipped for a null
                // frame.
                updateDialog("正在处理," + percent(total, i));
            }
            retriever.release();
            state = true;
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        return state;
    }

    /**
     * Keeps the aspect ratio and never enlarges. A 1280×720 frame gives scale 0.703125 and becomes
     * 900×506. Exceptions propagate to SolveVideo's catch, which ends the run with false.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 计算宽度和高度的缩放比例
        float scale = (float) maxWidth / width;

        if (scale >= 1) {
            return bitmap;
        }

        // Filter false means nearest-neighbour scaling rather than bilinear.
        return Bitmap.createScaledBitmap(bitmap, maxWidth, (int) (height * scale), false);
    }
}
