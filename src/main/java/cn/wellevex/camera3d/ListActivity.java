/*
 * Shows a grid of locally stored item folders, filtered by whether each folder's ID appears in the
 * user's server-side list. Control flows in one direction: loadCloud fetches the server IDs on a
 * worker thread and creates a folder for each one, then loadData scans the folders and filters
 * them by state, and the handler then rebuilds the grid on the main thread. The two tab labels and
 * each item's change callback all restart this chain, and so does onResume after the first load.
 * Fields such as listCloud, listDatas and state are shared across these threads.
 */
package cn.wellevex.camera3d;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import cn.wellevex.classes.BaseActivity;
import cn.wellevex.classes.DataLoad;
import cn.wellevex.classes.ItemView;
import cn.wellevex.classes.Logs;
import cn.wellevex.classes.SettingHelper;
import cn.wellevex.classes.StaticClass;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        mContext = this;
        settingHelper = new SettingHelper(mContext);
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            // Only the width is used later, to size each grid cell.
            screenWidth = outMetrics.widthPixels;
            screenHeight = outMetrics.heightPixels;

            layout_grid = (GridLayout) this.findViewById(R.id.layout_grid);
            txt_nodata = (TextView) this.findViewById(R.id.txt_nodata);
            txt_state1 = (TextView) this.findViewById(R.id.txt_state1);
            // The first tab selects state 1, so the list shows local folders whose names are
            // absent from the server list. The highlight colours swap before the list reloads.
            txt_state1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txt_state1.setBackgroundResource(R.color.color1);
                        txt_state2.setBackgroundResource(R.color.color2);
                        state = 1;
                        loadCloud();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });
            txt_state2 = (TextView) this.findViewById(R.id.txt_state2);
            // The second tab selects state 2, so the list shows only folders whose names the
            // server returned.
            txt_state2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        txt_state1.setBackgroundResource(R.color.color2);
                        txt_state2.setBackgroundResource(R.color.color1);
                        state = 2;
                        loadCloud();
                    } catch (Exception e) {
                        Logs.addLog(tag, e);
                    }
                }
            });

            // The initial load also clears isFirst, which lets onResume refresh the list on later
            // returns.
            loadCloud();

        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The first onResume directly follows onCreate, which has already started a load.
            // Skipping it here avoids a second request, though this depends on the worker thread
            // not having cleared the flag yet.
            if (!isFirst) {
                loadCloud();
            }
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    /**
     * Logs.addLog receives this value as the tag for every caught exception in this screen.
     */
    String tag = "ListActivity";
    /**
     * This is rebuilt from getExternalFilesDir("files") before each use and always ends with a
     * separator, so IDs can be appended directly.
     */
    String SAVE_PATH = "";
    List<String> listDatas;
    /**
     * This holds the IDs from the last successful list response. It starts empty, so before any
     * success state 1 shows every folder and state 2 shows none.
     */
    List<String> listCloud = new ArrayList<>();
    GridLayout layout_grid;
    TextView txt_nodata;
    TextView txt_state1;
    TextView txt_state2;
    int screenWidth = 0;
    int screenHeight = 0;
    int state = 0;//0：所有 1：未同步 2：已同步

    /**
     * This is cleared by every loadCloud thread, not only the first one.
     */
    boolean isFirst = true;

    /**
     * 读取云端文件列表
     */
    private void loadCloud() {
        // The network call and the folder creation run off the main thread. The grid is updated
        // later through the handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    isFirst = false;
                    DataLoad load = new DataLoad();
                    // The request asks for this user's list, and the reply arrives in Success.
                    load.postData("func=list&" + "userid=" + StaticClass.userid, new DataLoad.PostListener() {
                        @Override
                        public void Success(String string) {
                            try {
                                JSONObject result = new JSONObject(string);
                                if (result.getString("result").equalsIgnoreCase("success")) {
                                    JSONArray datas = result.getJSONArray("datas");
                                    // The app-specific external "files" directory is the root that
                                    // loadData later scans. It is created on demand.
                                    SAVE_PATH = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
                                    File SaveDir = new File(SAVE_PATH);
                                    if (!SaveDir.exists()) {
                                        SaveDir.mkdirs();
                                    }
                                    // The list is replaced, not appended to, so IDs the server no
                                    // longer returns drop out of the synced filter.
                                    listCloud = new ArrayList<>();
                                    for (int i = 0; i < datas.length(); i++) {
                                        String id = datas.getString(i);
                                        listCloud.add(id);
                                        // Each returned ID becomes a folder name, so server items
                                        // appear in the grid even when nothing is stored locally
                                        // for them yet.
                                        String dirname = SAVE_PATH + id + "/";
                                        File dir = new File(dirname);
                                        // A folder is created only when its canonical path lies
                                        // strictly under the save directory. For example, an ID of
                                        // "../x" resolves beside "files" and is skipped, but it is
                                        // still added to listCloud.
                                        if (isInsideDir(SaveDir, dir) && !dir.exists()) {
                                            dir.mkdirs();
                                        }
                                    }
                                }
                                // This runs even when result is not "success". In that case it
                                // filters against whatever listCloud held before.
                                loadData();
                            } catch (Exception e) {
                                Logs.addLog(tag, e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                }
            }
        }.start();
    }

    /**
     * Canonical paths resolve "." and ".." and links before the comparison. Appending the
     * separator stops a sibling such as "files2" from matching "files", and it also makes the base
     * itself return false.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    private void loadData() {
        // The loading dialog closes in the finally block below, whether the scan succeeds or
        // throws.
        showDialog(mContext, "正在加载");
        new Thread() {
            @Override
            public void run() {
                try {
                    // Overlapping reloads, for example from quick tab taps, each start their own
                    // thread. This lock makes their scans run one at a time.
                    synchronized (ListActivity.this) {
                        SAVE_PATH = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
                        File SaveDir = new File(SAVE_PATH);
                        if (!SaveDir.exists()) {
                            SaveDir.mkdirs();
                        }
                        File file = new File(SAVE_PATH);
                        // Only subdirectories count as items, and plain files in the root are
                        // ignored.
                        File files[] = file.listFiles();
                        listDatas = new ArrayList<>();
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isDirectory()) {
                                String name = files[i].getName();
                                if (!listDatas.contains(name)) {
                                    // Filtering reads state and listCloud at scan time, so a tab
                                    // tapped during a scan affects only the next reload.
                                    switch (state) {
                                        case 1: // 0：所有 1：未同步 2：已同步
                                            if (!listCloud.contains(name)) {
                                                listDatas.add(name);
                                            }
                                            break;
                                        case 2:
                                            if (listCloud.contains(name)) {
                                                listDatas.add(name);
                                            }
                                            break;
                                        default:
                                            listDatas.add(name);
                                            break;
                                    }
                                }
                            }
                        }
                        Message message = new Message();
                        message.what = 0;
                        // Message 0 hands the finished listDatas to the main thread for drawing.
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    Logs.addLog(tag, e);
                } finally {
                    dismissDialog();
                }
                super.run();
            }
        }.start();
    }

    /**
     * This is created on the activity's main thread, so handleMessage runs there and may touch the
     * views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:// 初始化表格
                        // Each cell is a square a quarter of the screen width, so a 1080 px screen
                        // gives 270 px cells.
                        int size = screenWidth / 4;
                        // The grid is cleared first so a reload replaces the old cells instead of
                        // adding to them.
                        layout_grid.removeAllViews();
                        for (int i = 0; i < listDatas.size(); i++) {
                            ItemView itemView = new ItemView(mContext, listDatas.get(i), new ItemView.ChangeListener() {
                                @Override
                                public void Change() {
                                    try {
                                        // When an item reports a change, the whole chain runs
                                        // again from the server request, so filtering uses fresh
                                        // IDs.
                                        listDatas = new ArrayList<>();
                                        loadCloud();
                                    } catch (Exception e) {
                                        Logs.addLog(tag, e);
                                    }
                                }
                            });
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
                            layout_grid.addView(itemView, params);
                        }
                        // With no matching folders, the user gets both a message and the
                        // persistent "no data" label.
                        if (listDatas.size() == 0) {
                            MessageBox("没有数据");
                            txt_nodata.setVisibility(View.VISIBLE);
                        } else {
                            txt_nodata.setVisibility(View.GONE);
                        }
                        break;
                }
            } catch (Exception e) {
                Logs.addLog(tag, e);
            }
        }
    };

}
