/*
 * Lets the user pick a stored video, shows a frame from its start, and on request samples frames
 * from it for a later screen. A click on layout_upload opens the video picker with request code 1,
 * and onActivityResult reads the picked row's file path into video_path and calls GetPreview. A
 * click on layout_work runs SolveVideo on a new thread. SolveVideo refills the shared
 * StaticClass.bitmapInfos map and writes one WEBP file per kept frame. PreviewActivity starts only
 * when at least five frames were kept. Both the frame-rate label and the prompt shown on entry
 * branch on StaticClass.checkLogin and checkVip.
 */
package cn.wellevex.camera3d;

import android.content.ContentResolver;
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

public class UploadActivity extends BaseActivity {
    /**
     * Source label passed to every Logs.addLog call in this class.
     */
    String tag = "UploadActivity";
    RelativeLayout layout_upload;
    LinearLayout layout_preview;
    ImageView img_preview;
    String video_path = "";
    LinearLayout layout_work;
    TextView txt_fps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            layout_upload = findViewById(R.id.layout_uplaod);
            layout_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_PICK over the external video collection returns a content URI for
                        // one video row, and 1 is the request code that onActivityResult tests
                        // for.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            layout_preview = findViewById(R.id.layout_preview);
            img_preview = findViewById(R.id.img_preview);
            layout_work = findViewById(R.id.layout_work);
            layout_work.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // video_path stays empty until onActivityResult has read a path for the
                        // picked video, and is null when its row has no path.
                        if (video_path == null || video_path.equalsIgnoreCase("")) {
                            MessageBox("请先上传视频");
                            return;
                        }
                        // Frame extraction runs on the thread below rather than the UI thread, and
                        // the worker closes this dialog itself.
                        showDialog(mContext, "正在处理");
                        new Thread() {
                            public void run() {
                                try {
                                    boolean state = SolveVideo();
                                    // The dialog is dismissed before the state check so it closes
                                    // on success and failure alike. On failure SolveVideo has
                                    // already shown a message or logged the exception.
                                    dismissDialog();
                                    if (!state) {
                                        return;
                                    }
                                    // At least five kept frames are required. A 4,900 ms video
                                    // gives total 4 at one frame per second and is refused, while
                                    // at two per second it gives 9 and passes.
                                    if (StaticClass.bitmapInfos.size() < 5) {
                                        MessageBox("视频长度不够");
                                        return;
                                    }

                                    //进入后期处理
                                    Intent intent = new Intent(mContext, PreviewActivity.class);
                                    // The intent carries no extras, so the frames reach the next
                                    // screen only through StaticClass.bitmapInfos and the cache
                                    // files. finish closes this screen, so back does not return to
                                    // it.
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

            // The label shows one of three levels: low when not logged in, medium when logged in
            // without checkVip passing, and high when both checks pass.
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
                        // A user who is not logged in is sent to LoginActivity, anyone else to
                        // VipActivity. Either way this screen finishes and a picked video is
                        // dropped.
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

            //弹出提示信息
            if (!StaticClass.checkLogin()) {
                // The prompt shown on entry follows the same split: a login offer when not logged
                // in, a VIP offer when logged in without VIP, and nothing otherwise. Only a
                // Success listener is supplied.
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
        // Only the picker's request code 1 with RESULT_OK is handled, so a cancelled pick leaves
        // video_path as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                //数据转化
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                // The DATA column holds the file path that setDataSource(String) takes.
                // MediaStore's Images and Video DATA constants name the same shared column.
                String[] proj = {MediaStore.Images.Media.DATA};

                Cursor cursor = cr.query(uri, proj, null, null, null);
                // The URI names a single row, so only the first row is read. An exception before
                // the assignment is logged and leaves video_path unchanged.
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndex(proj[0]);
                video_path = cursor.getString(column_index);
                cursor.close();

                GetPreview();
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a frame near the start as a thumbnail. getFrameAtTime takes microseconds, so 1 means 1
     * µs, and without an option it returns a sync frame near that time.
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
                // release sits in finally so the retriever's native resources are freed even when
                // setDataSource throws on a bad path.
                mmr.release();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Returns true once every sample time has been tried. It returns false when the video is over
     * ten minutes or any step throws. The map is replaced first, so a failed run leaves it empty
     * or partly filled.
     */
    private boolean SolveVideo() {
        boolean state = false;
        try {
            StaticClass.bitmapInfos = new HashMap<String, BitmapClass>();
            //获取每秒的预览图
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video_path);

            // The duration comes back as a millisecond string. A missing value makes
            // Integer.valueOf throw, and the outer catch turns that into false.
            int all_duration = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Integer division truncates: 600,999 ms gives 600 and passes, while 601,000 ms gives
            // 601 and is refused.
            if (all_duration / 1000 > 60 * 10) {
                MessageBox("最大视频长度10分钟");
                retriever.release();
                return false;
            }


            // fps is frames per second, so the interval is 1000 ms for 1 and 500 ms for 2.
            long fps = 1;
            // Only both checks passing gives 2, and every other case keeps 1.
            if (StaticClass.checkLogin() && StaticClass.checkVip())
                fps = 2;

            //默认为1帧
            long timeInterval = 1000 / fps;

            // Samples fall on each whole interval after the start, and time zero is skipped. For
            // example, 10,500 ms at a 500 ms interval gives total 21, sampling from 500 ms through
            // 10,500 ms.
            int total = (int) (all_duration / timeInterval);
            int index = 0;
            // index counts the frames kept, so keys and file names run from 0 with no gaps. The
            // frame time is passed in microseconds: i = 3 at 500 ms is 1,500,000 µs.
            for (int i = 1; i <= total; i++) {
                //getFrameAtTime的微秒
                Bitmap bitmap = retriever.getFrameAtTime(i * timeInterval * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                // A time at the very end of the video can give no frame.
                if (bitmap == null) {
                    continue;
                }


                //保存进入缓存
                FrameFileCache frameFileCache = new FrameFileCache(mContext);
                // The file name comes from the index, the same value as the map key, so frame n of
                // this run lands on the path used for frame n of any earlier run.
                String filePath = frameFileCache.getCacheFileName(String.valueOf(index));
                File saveFile = new File(filePath);
                // A file left at this path by an earlier run is removed before the new frame is
                // written.
                if (saveFile.exists()) {
                    saveFile.delete();
                }
                // try-with-resources closes the stream even if compress throws. The file keeps the
                // full-size frame at quality 100, while the map gets the shrunken copy.
                try (FileOutputStream saveImgOut = new FileOutputStream(saveFile)) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, saveImgOut);
                    saveImgOut.flush();
                }

                BitmapClass bitmapClass = new BitmapClass();
                bitmapClass.index = index;
                // The in-memory copy is at most 900 px wide. A frame that is already narrower is
                // stored as the same Bitmap object.
                bitmapClass.bitmapCache = resizeBitmap(bitmap, 900);
                bitmapClass.cachePath = filePath;
                // A HashMap keeps no key order, so BitmapClass.index is what records the frame
                // sequence.
                StaticClass.bitmapInfos.put(String.valueOf(index), bitmapClass);
                index++;

                // Progress uses the loop counter i, not index, so a time that yielded no frame
                // still advances the percentage.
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
     * Scales down to maxWidth keeping the aspect ratio and never scales up. A 1920×1080 frame
     * gives scale 0.46875 and becomes 900×506, with the height truncated from 506.25. A 720 px
     * wide frame is returned as is.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth) throws Exception {
        Bitmap sizeBitmap = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // 计算宽度和高度的缩放比例
            float scale = (float) maxWidth / width;

            if (scale >= 1) {
                return bitmap;
            }

            // Filter false uses nearest-neighbour sampling, which is faster but coarser than
            // bilinear.
            sizeBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, (int) (height * scale), false);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
        return sizeBitmap;
    }
}
