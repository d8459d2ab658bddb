/*
 * Lets the user pick or record a video, cuts it into still frames saved as PNG files, uploads each
 * frame and then polls a server until a result link is ready. A click on the work button starts a
 * background thread that calls SolveVideo, which fills the shared StaticClass.bitmapInfos map with
 * frames keyed "0", "1" and so on. A second thread reads that map, uploads every cached file under
 * one random UUID flag and posts the list of returned URLs with the chosen scan type. Once the
 * server accepts the post, StartWait re-arms itself every five seconds until the reported state is
 * done or failed. video_path must be set by onActivityResult before the work button does anything.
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.BitmapClass;
import cn.wellevex.classes.DataLoad;
import cn.wellevex.classes.FrameFileCache;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.UpYun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanActivity extends BaseActivity {
    RelativeLayout layout_upload, layout_video;
    LinearLayout layout_preview;
    LinearLayout layout_work;
    ImageView img_preview;
    /**
     * Starts empty and is replaced in onActivityResult; it becomes null when a captured video's
     * URI yields no file path, which the work click treats the same as empty.
     */
    String video_path = "";
    /**
     * Set in onCreate to the "files" folder under the app's external files directory, with a
     * trailing slash, and created there if absent.
     */
    String SAVE_PATH;
    String tag = "ScanActivity";
    TextView txt_fps;
    /**
     * Only radio_type0 is read: checked means scan type 0, anything else means type 1.
     */
    RadioButton radio_type0, radio_type1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        // All view lookups and listener setup share one try, so an exception part way through
        // leaves the later views unbound and is only logged.
        try {
            layout_upload = findViewById(R.id.layout_uplaod);
            layout_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Request code 1 marks a gallery pick; onActivityResult resolves its URI
                        // through a cursor over the DATA column.
                        Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(mIntent, 1);
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            layout_video = findViewById(R.id.layout_video);
            layout_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Request code 2 marks a camera capture; onActivityResult passes its
                        // returned URI to getRealFilePath.
                        Intent mIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(mIntent, 2);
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
                public void onClick(View view) { //开始处理
                    try {
                        // video_path is null when the chosen video's URI gave no path.
                        if (video_path == null || video_path.equalsIgnoreCase("")) {
                            MessageBox("请先上传视频");
                            return;
                        }
                        // The dialog opened here is updated by SolveVideo and closed as soon as
                        // SolveVideo returns, whatever the result.
                        showDialog(mContext, "正在处理");
                        // Extraction runs off the UI thread because SolveVideo decodes, compresses
                        // and writes every frame synchronously.
                        Thread t1 = new Thread() {
                            public void run() {
                                try {
                                    boolean result = SolveVideo(); //开始处理视频
                                    dismissDialog();
                                    if (result) {
                                        // Zero frames means no sample time produced a bitmap, for
                                        // example a video under one second at one frame per
                                        // second, where frameCount is 0.
                                        int count = StaticClass.bitmapInfos.size();
                                        if (count < 1) {
                                            MessageBox("视频长度不够");
                                            return;
                                        }
                                        int type = 0;
                                        if (radio_type0.isChecked()) {
                                            type = 0;
                                        } else {
                                            type = 1;
                                        }
                                        final int scanType = type;
                                        // Upload runs on its own thread, started after the
                                        // extraction thread has already closed its dialog.
                                        Thread t2 = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    int count = StaticClass.bitmapInfos.size();
                                                    // The array is sized once from the map and filled by
                                                    // looking up keys "0" to count-1, which relies on
                                                    // SolveVideo storing frames with gap-free indices.
                                                    File[] files = new File[count];
                                                    for (int j = 0; j < StaticClass.bitmapInfos.size(); j++) {
                                                        String key = String.valueOf(j);
                                                        String path = StaticClass.bitmapInfos.get(key).cachePath;
                                                        File file = new File(path);
                                                        files[j] = file;
                                                    }
                                                    // One random UUID groups every frame of this scan;
                                                    // it goes with each upload, with the final post and
                                                    // with every later state query.
                                                    final String flag = UUID.randomUUID().toString();
                                                    //上传文件到又拍云
                                                    showDialog(mContext, "正在上传文件");
                                                    JSONArray datas = new JSONArray();
                                                    for (int j = 0; j < count; j++) {
                                                        UpYun upYun = new UpYun();
                                                        // Each frame is uploaded under the flag with its
                                                        // index as the name, and the returned URL is paired
                                                        // with that index in the JSON array; uploads run one
                                                        // after another on this thread.
                                                        String imgurl = upYun.ScanUpload(flag, String.valueOf(j), files[j].getAbsolutePath());
                                                        JSONObject item = new JSONObject();
                                                        item.put("index", j);
                                                        item.put("imageurl", imgurl);
                                                        datas.put(item);
                                                        // percent gets the loop index before it advances, so
                                                        // the last update of the loop passes count-1.
                                                        updateDialog("正在上传文件," + percent(count, j));
                                                    }
                                                    dismissDialog();
                                                    showDialog(mContext, "正在上传");
                                                    //上传后将文件地址、flag和类型提交到服务器
                                                    DataLoad dataLoad = new DataLoad();
                                                    // The form body carries userid from StaticClass, the
                                                    // flag, the scan type picked above and the JSON
                                                    // array as text, where each item holds an index and
                                                    // an imageurl.
                                                    String base = "func=scan_upload&userid=" + StaticClass.userid + "&flag=" + flag
                                                            + "&type=" + scanType + "&datas=" + datas.toString();
                                                    dataLoad.postData(base, new DataLoad.PostListener() {
                                                        @Override
                                                        public void Success(String strResult) {
                                                            try {
                                                                dismissDialog();
                                                                JSONObject result = new JSONObject(strResult);
                                                                // Only a result of "success", in any letter case,
                                                                // starts polling; a new dialog stays open across
                                                                // StartWait so the polled states can update its
                                                                // text.
                                                                if (result.getString("result").equalsIgnoreCase("success")) {
                                                                    showDialog(mContext, "请稍等");
                                                                    StartWait(flag);
                                                                } else {
                                                                    MessageBox("错误");
                                                                }
                                                            } catch (Exception e) {
                                                                Logs.addLog(tag, e);
                                                            }
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    // Any failure while collecting files, uploading or
                                                    // posting lands here: the dialog closes and a
                                                    // generic error message is shown.
                                                    Logs.addLog(tag, ex);
                                                    dismissDialog();
                                                    MessageBox("错误");
                                                }
                                            }
                                        });
                                        t2.start();

                                    } else {
                                        return;
                                    }

                                } catch (Exception e) {
                                    Logs.addLog(tag, e);
                                }
                            }
                        };
                        t1.start();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            // The label follows sign-in state: a guest sees the lowest tier, a signed-in user the
            // middle tier, a signed-in VIP the highest.
            txt_fps = findViewById(R.id.txt_fps);
            String sfps = "低";
            if (StaticClass.checkLogin()) {
                sfps = "中";
                if (StaticClass.checkVip()) {
                    sfps = "高";
                }
            }
            txt_fps.setText("帧率：" + sfps);
            // Tapping the label sends a guest to the login screen and a signed-in user to the VIP
            // screen, and closes this screen in both cases.
            txt_fps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = null;
                        if (!StaticClass.checkLogin()) {
                            MessageBox("登录用户可以使用中帧率");
                            intent = new Intent(mContext, LoginActivity.class);
                        } else {
                            MessageBox("会员用户可以使用高帧率");
                            intent = new Intent(mContext, VipActivity.class);
                        }
                        startActivity(intent);
                        finish();
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });
            radio_type0 = findViewById(R.id.radio_type0);
            radio_type1 = findViewById(R.id.radio_type1);
            // getExternalFilesDir can return null when external storage is not available, in which
            // case this line throws and the outer catch logs it.
            SAVE_PATH = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
            File path = new File(SAVE_PATH);
            if (!path.exists()) {
                path.mkdirs();
            }
            //判断是否有登录或者会员，没有就提示
            if (!StaticClass.checkLogin()) {
                String[] alertMsg = new String[]{"是否登录？", "未登录用户可以使用低帧率，登录用户可以使用中帧率", "立即登录", "暂不登录"};
                // Confirming opens the login screen and closes this one; the null third argument
                // attaches nothing to the other choice.
                Alert(alertMsg, new AlertListener() {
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
            } else if (!StaticClass.checkVip()) {
                // Reached only for signed-in users who are not VIP.
                String[] alertMsg = new String[]{"是否开通会员？", "登录用户可以使用中帧率，会员可以使用高帧率", "开通会员", "暂不开通"};
                Alert(alertMsg, new AlertListener() {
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
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    /**
     * 等待服务器处理完成
     */
    private void StartWait(final String flag) {
        // Each call starts one thread that sleeps five seconds, queries the state of the flag once
        // and, on a pending state, calls StartWait again, so polling is a chain of threads rather
        // than a loop. The chain ends on state 1 or 2, on a non-success result or on an exception.
        Thread t3 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000); //5秒钟获取一次服务器状态
                    DataLoad dataLoad = new DataLoad();
                    dataLoad.postData("func=scan_state&userid=" + StaticClass.userid + "&flag=" + flag, new DataLoad.PostListener() {
                        @Override
                        public void Success(String strResult) {
                            try {
                                JSONObject result = new JSONObject(strResult);
                                if (result.getString("result").equalsIgnoreCase("success")) {
                                    String state = result.getString("state"); //服务器状态 -1：正在处理，0：正在排队，1：处理完成，2：处理失败
                                    // A state value other than the four listed matches no case, so
                                    // no further poll is scheduled and the dialog remains open.
                                    switch (state) {
                                        case "-1"://正在处理
                                            updateDialog("正在处理");
                                            StartWait(flag);
                                            break;
                                        case "0"://正在排队
                                            updateDialog("正在排队");
                                            StartWait(flag);
                                            break;
                                        case "1":
                                            dismissDialog();
                                            // On completion the returned link opens in a browser
                                            // and this screen closes.
                                            String url = result.getString("imageurl"); //查看链接
                                            openWebbrowser(url);
                                            finish();
                                            break;
                                        case "2":
                                            dismissDialog();
                                            MessageBox("失败");
                                            finish();
                                            break;
                                    }
                                } else {
                                    MessageBox("错误");
                                    dismissDialog();
                                }
                            } catch (Exception e) {
                                Logs.addLog(tag, e);
                                dismissDialog();
                                MessageBox("错误");
                            }
                        }
                    });
                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }
            }
        });
        t3.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip both branches, leaving any earlier video_path and
        // preview in place.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 1) {
                    Uri selectedImage = data.getData();
                    // The images DATA column is used to query a video URI; both media tables share
                    // the same DATA column name.
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    video_path = c.getString(columnIndex);
                    c.close();
                    //显示缩略图
                    GetPreview();
                }

                if (requestCode == 2) {
                    Uri muri = data.getData();
                    // May set video_path to null, which the work button then refuses with its
                    // upload-first message.
                    video_path = getRealFilePath(mContext, muri);
                    //显示缩略图
                    GetPreview();
                }
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns a file path for the URI: the raw path for file or scheme-less URIs, the DATA column
     * for content URIs, and null for a null URI, any other scheme, a null or empty cursor, or a
     * missing column.
     */
    private String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 显示视频缩略图
     */
    private void GetPreview() throws IOException {
        // Takes the frame at 1 microsecond as the thumbnail; the retriever is released in finally
        // even when the source cannot be opened, and errors are logged rather than thrown.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(video_path);
            Bitmap bitmap = media.getFrameAtTime(1);
            img_preview.setImageBitmap(bitmap);
        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        } finally {
            media.release();
        }
    }

    /**
     * 获取视频图片
     */
    private boolean SolveVideo() {
        try {
            // Limit is in milliseconds, the same unit as METADATA_KEY_DURATION.
            int maxLength = 1 * 60 * 1000; //最长1分钟
            // The shared map is replaced on every run so frames of an earlier video never mix with
            // the new ones.
            StaticClass.bitmapInfos = new HashMap<String, BitmapClass>();
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(video_path);
            int totalTime = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            //判断时长是否大于1分钟
            if (totalTime > maxLength) {
                MessageBox("最大视频长度1分钟");
                media.release();
                return false;
            }
            //根据会员计算获取文件帧率的方式 会员：1s3张，其他：1s1张
            long fps = 1;
            if (StaticClass.checkLogin() && StaticClass.checkVip()) {
                fps = 3;
            }
            // Example: a 10,500 ms video gives frameLength 1000 and frameCount 10 for a non-VIP
            // user, or frameLength 333 and frameCount 31 for a VIP user, both by integer division.
            long frameLength = 1000 / fps;
            long frameCount = totalTime / frameLength;
            if (StaticClass.checkLogin()) {
                StaticClass.checkVip();
            }

            // i starts at 1, so the first sample is one frame length in rather than time zero; the
            // time is multiplied by 1000 because getFrameAtTime takes microseconds, e.g. i=10 with
            // frameLength 1000 asks for 10,000,000 µs.
            for (int i = 1; i <= frameCount; i++) {
                Bitmap image = media.getFrameAtTime((i * frameLength) * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                // A time at the very end of the video can give no frame.
                if (image == null) {
                    continue;
                }
                // Frames are stored from index 0 with no gaps, the number kept so far.
                int index = StaticClass.bitmapInfos.size();
                String cachePath = new FrameFileCache(mContext).getCacheFileName(String.valueOf(index));
                File file = new File(cachePath);
                // A file left by an earlier run with the same index is deleted first so the new
                // frame replaces it.
                if (file.exists()) {
                    file.delete();
                }
                // try-with-resources closes the stream even when compress throws, so the file
                // handle is not held.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }

                BitmapClass bm = new BitmapClass();
                bm.index = index;
                // Only the scaled copy stays in memory; the full-size frame lives on disk at
                // cachePath, which the upload thread reads.
                bm.bitmapCache = resizeBitmap(image, 900);
                bm.cachePath = cachePath;
                StaticClass.bitmapInfos.put(String.valueOf(index), bm);
                // Progress is measured against frameCount, so skipped null frames still advance
                // the percentage.
                updateDialog("正在处理," + percent((int) frameCount, i));
            }
            media.release();
            return true;

        } catch (Exception e) {
            // Any exception, such as a missing duration that Integer.valueOf cannot parse, ends
            // here with false, and the work thread then stops without a message.
            Logs.addLog(tag, e);
        }
        return false;
    }

    /**
     * Scales to the given width keeping the aspect ratio, only when the bitmap is wider than size;
     * e.g. 1920x1080 with size 900 gives ratio 0.46875 and a 900x506 bitmap, while a 720-wide
     * frame comes back unchanged. Returns null if scaling throws.
     */
    private Bitmap resizeBitmap(Bitmap bm, int size) throws Exception {
        try {
            int w = bm.getWidth();
            int h = bm.getHeight();
            float ratio = (float) size / w;
            if (ratio < 1.0f) {
                return Bitmap.createScaledBitmap(bm, size,
                        (int) (h * ratio), false);
            } else {
                return bm;
            }
        } catch (Exception exception) {
            Logs.addLog(tag, exception);
        }
        return null;
    }
}
