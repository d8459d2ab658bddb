/*
 * Uploads a captured image set and publishes it as one viewable item. The intent's flag names a
 * subfolder under the app's external files directory. On start, frame 0.jpg is decoded on a worker
 * thread and handed to the main thread through the handler as the preview. Tapping the upload area
 * checks the title; a background thread then uploads each frame through UpYun, collects the
 * returned URLs with their indexes into a JSON array, and posts it with the title through
 * DataLoad. On a success reply, the viewer page for the returned data id opens and this screen
 * closes.
 */
package cn.wellevex.camera3d;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.DataLoad;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;
import cn.wellevex.classes.UpYun;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudActivity extends BaseActivity {

    String tag = "CloudActivity";
    EditText edt_title;
    ImageView img_preview;
    LinearLayout layout_upload;
    /**
     * Ends with a slash, and the paths built below add another, so they contain a double slash;
     * java.io.File collapses repeated separators, so the path still resolves.
     */
    String SAVE_PATH;
    String flag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        mContext = this;
        settingHelper = new SettingHelper(mContext);

        try {

            // Without a flag there is no folder to read, so the screen closes at once; the return
            // keeps the rest of onCreate from running before finish takes effect.
            flag = getIntent().getStringExtra("flag");
            if (flag == null || flag.equalsIgnoreCase("")) {
                MessageBox("标志为空");
                finish();
                return;
            }

            // getExternalFilesDir returns null when shared storage is unavailable; the exception
            // that follows is caught and logged below, and the upload listener is then never set.
            SAVE_PATH = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
            File dir = new File(SAVE_PATH);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            edt_title = (EditText) findViewById(R.id.edt_title);
            img_preview = (ImageView) findViewById(R.id.img_preview);

            layout_upload = (LinearLayout) findViewById(R.id.layout_upload);
            layout_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final String title = edt_title.getText().toString();
                        // Only an exactly empty title is refused; a title made only of spaces
                        // passes.
                        if (title.equalsIgnoreCase("")) {
                            MessageBox("标题名称不能为空");
                            return;
                        }

                        showDialog(mContext, "正在上传文件");

                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    String cPath = SAVE_PATH + "/" + flag + "/";
                                    File cFiles = new File(cPath);
                                    // listFiles returns null when the folder does not exist;
                                    // dFiles.length then throws, and the catch at the end of run
                                    // logs it and shows the error message.
                                    File[] dFiles = cFiles.listFiles();
                                    StaticClass.bitmapInfos = new HashMap<>();
                                    JSONArray ar = new JSONArray();
                                    // Index k is both the upload name and the "index" field.
                                    // PreviewActivity saved the frames as 0.jpg, 1.jpg, … in
                                    // order, so file k is read by its name: listFiles gives no
                                    // fixed order.
                                    for (int k = 0; k < dFiles.length; k++) {
                                        UpYun up = new UpYun();
                                        String path = up.Upload(flag, String.valueOf(k), cPath + k + ".jpg");

                                        JSONObject o = new JSONObject();
                                        o.put("index", k);
                                        o.put("imageurl", path);

                                        // After each entry is added, the progress text is updated
                                        // with k still the index of the file just uploaded, so
                                        // five files pass 0 through 4.
                                        ar.put(o);

                                        //每个文件上传完成后，更新提示
                                        updateDialog("正在上传文件," + percent(dFiles.length, k));
                                    }

                                    dismissDialog();
                                    showDialog(mContext, "正在上传");

                                    DataLoad dl = new DataLoad();
                                    // The title is URL-encoded as UTF-8 before it is joined into
                                    // the form body; userid is read from the shared static field
                                    // in StaticClass.
                                    dl.postData("func=upload&userid=" + StaticClass.userid + "&flag=" + flag + "&title=" + URLEncoder.encode(title, "utf-8") + "&datas=" + ar.toString(), new DataLoad.PostListener() {
                                        @Override
                                        public void Success(String response) {
                                            try {
                                                dismissDialog();

                                                JSONObject jo = new JSONObject(response);
                                                String result = jo.getString("result");
                                                // Any result other than success has already
                                                // dismissed the dialog and leaves this screen open
                                                // without a message.
                                                if (result.equalsIgnoreCase("success")) {
                                                    String dataid = jo.getString("dataid");
                                                    MessageBox("上传完成");

                                                    // The returned data id is appended to the viewer
                                                    // address, and ACTION_VIEW hands that address to
                                                    // whatever app handles web links.
                                                    Uri uri = Uri.parse("https://viewer-host.example/index.html?data=" + dataid);
                                                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(it);

                                                    finish();
                                                }
                                            } catch (Exception ex) {
                                                Logs.addLog(tag, ex);
                                                MessageBox("错误");
                                            }
                                        }
                                    });

                                } catch (Exception ex) {
                                    Logs.addLog(tag, ex);
                                    dismissDialog();
                                    MessageBox("错误");
                                }
                            }
                        }.start();

                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });

            loadImage();

        } catch (Exception ex) {
            Logs.addLog(tag, ex);
        }
    }

    private void loadImage() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Only frame 0 serves as the preview; if it is missing, nothing is posted and
                    // the image view keeps what the layout gave it.
                    String path = SAVE_PATH + "/" + flag + "/0.jpg";
                    File f = new File(path);
                    if (!f.exists()) {
                        return;
                    }
                    // decodeFile returns null for a file it cannot decode, and
                    // setImageBitmap(null) then just clears the view.
                    Bitmap bm = BitmapFactory.decodeFile(path);
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = bm;
                    handler.sendMessage(msg);
                } catch (Exception ex) {
                    Logs.addLog(tag, ex);
                }
            }
        }.start();

    }

    /**
     * Built with the no-argument constructor while the activity is created, so it is bound to the
     * main looper, and handleMessage runs on the thread allowed to touch the ImageView; what 0 is
     * the only message this class sends.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                img_preview.setImageBitmap((Bitmap) msg.obj);
            }
        }
    };
}
