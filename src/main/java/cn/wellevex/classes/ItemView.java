/*
 * Shows one saved capture, keyed by flag, as a clickable tile. The constructor builds the storage
 * path, inflates the layout, shows the first frame (local 0.jpg, else 0.png fetched by Glide) and
 * asks the server through DataLoad whether flag is uploaded, keeping the answer in upload. Tapping
 * the tile opens a popup menu: viewing either loads every local frame into StaticClass.bitmapInfos
 * and starts PreviewActivity, or opens a web page when uploaded; deleting removes the local folder
 * and the server record, then calls ChangeListener. Work done off the UI thread reaches the views
 * and the loading dialog through messages to handler, whose codes 0 to 4 do the view updates.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.wellevex.camera3d.PreviewActivity;
import cn.wellevex.camera3d.R;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONObject;

public class ItemView extends RelativeLayout {

    Context mContext;
    ImageView img_main;
    String tag = "ItemView";
    /**
     * Used both as the name of this capture's subfolder under SAVE_PATH and as the key sent in
     * server requests.
     */
    String flag;
    /**
     * Ends with "/", and the code appends "/" + flag, so paths contain a double slash, which
     * java.io.File normalizes away.
     */
    String SAVE_PATH;
    /**
     * Stays 0 until loadData's reply sets it; 1 shows the uploaded state text, and any non-zero
     * value makes ViewClick open the web page instead of the local frames.
     */
    int upload;
    TextView txt_state;
    ChangeListener listener;
    /**
     * Only read or replaced inside handler, so all dialog changes happen on the handler's thread
     * in message order.
     */
    LoadingDialog dialog;

    public interface ChangeListener{
        public void Change();
    }

    /**
     * The order matters: SAVE_PATH must be set before init because loadImage reads it, and init
     * must create txt_state before loadData's reply reaches handler case 1.
     */
    public ItemView(Context context, final String flag, final ChangeListener listener) {
        super(context);

        //初始化
        mContext = context;
        this.flag = flag;
        this.listener = listener;

        // App-specific external storage directory, which needs no storage permission and is
        // removed with the app.
        SAVE_PATH = mContext.getExternalFilesDir("files").getAbsolutePath() + "/";
        File f = new File(SAVE_PATH);
        if (!f.exists()) {
            f.mkdirs();
        }

        //创建View视图
        init();

        //加载数据
        loadData();
    }

    /**
     * 创建View视图
     */
    private void init(){
        try {
            //加载视图
            View rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_itemview,this);
            // inflate with this as root attaches the layout and returns this, so the click
            // listener covers the whole tile.
            rootView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    //显示弹出菜单
                    showPopupMenu(view);
                }
            });

            //初始化图片视图
            img_main = rootView.findViewById(R.id.img_main);
            // A local image is not set here directly; loadImage posts it to handler, which sets it
            // once the current message finishes.
            loadImage();

            //初始化状态
            txt_state = rootView.findViewById(R.id.txt_state);
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * 显示弹出菜单
     * @param view 菜单依附的视图
     */
    private void showPopupMenu(View view){
        PopupMenu popupMenu = new PopupMenu(mContext,view);
        popupMenu.getMenuInflater().inflate(R.menu.popmenu,popupMenu.getMenu());

        //为每个菜单增加监听事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                try {
                    switch (item.getItemId()){

                        case R.id.delete:
                            DeleteClick();
                            break;

                        case R.id.veiw:
                            ViewClick();
                            break;
                    }
                }catch (Exception e){
                    Logs.addLog(tag,e);
                }

                return false;
            }
        });

        //为弹出菜单增加消失监听事件
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {

            }
        });

        //显示弹出菜单
        popupMenu.show();
    }

    /**
     * 查看原片
     */
    private void ViewClick(){

        try {
            // Posted before the worker thread starts, so handler creates the dialog before it
            // handles any update or dismiss message from that thread.
            showDialog(mContext,"正在处理");

            new Thread(){
                @Override
                public void run() {
                    super.run();

                    try {
                        // upload is also 0 when the server check has not answered yet or failed,
                        // so an early tap takes the local path.
                        if (upload==0){ //本地

                            //查看文件夹
                            String path = SAVE_PATH + "/" + flag + "/";
                            File file = new File(path);

                            // listFiles returns null if the folder is missing; the resulting
                            // exception is logged and closes the dialog.
                            File[] files = file.listFiles();

                            //加载到缓存
                            StaticClass.bitmapInfos = new HashMap<String, BitmapClass>();
                            // The count comes from the folder listing, while frames are opened by
                            // index, so the folder is expected to hold exactly 0.jpg to (n-1).jpg;
                            // a missing index throws and lands in the catch, which closes the
                            // dialog.
                            for (int i=0;i<files.length;i++){

                                //加载文件
                                // PreviewActivity saved frame i as i.jpg; listFiles gives no fixed order.
                                File frameFile = new File(path + i + ".jpg");
                                FileInputStream fis = new FileInputStream(frameFile);
                                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                fis.close();

                                //实例化BitmapClass对象
                                BitmapClass bc = new BitmapClass();

                                //添加序号
                                bc.index = i;

                                //缩放图片
                                bitmap = resizeBitmap(bitmap,900);
                                bc.bitmapCache = bitmap;

                                //图片路径
                                bc.cachePath = frameFile.getAbsolutePath();

                                //添加到内存缓存
                                StaticClass.bitmapInfos.put(String.valueOf(i),bc);

                                // Shows frames finished before this one: with 4 files the text
                                // goes 0%, 25%, 50%, 75%, and the dialog closes without showing
                                // 100%.
                                updateDialog("正在处理," + percent(files.length,i));
                            }

                            // Queued after every progress update, so handler closes the dialog
                            // only after those updates have been applied.
                            dismissDialog();

                            Intent intent = new Intent(mContext, PreviewActivity.class);
                            intent.putExtra("type","1");
                            intent.putExtra("flag",flag);
                            mContext.startActivity(intent);
                        }else{

                            dismissDialog();

                            // An uploaded capture opens in an external browser, with flag as the
                            // query value.
                            Uri uri = Uri.parse("https://photos.example/index.html?data=" + flag);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mContext.startActivity(intent);
                        }
                    }catch (Exception e){
                        Logs.addLog(tag,e);
                        dismissDialog();
                    }
                }
            }.start();

        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * 删除数据
     */
    private void DeleteClick(){
        // Runs on a background thread because both the folder delete and the server request may
        // block.
        new Thread(){
            @Override
            public void run() {
                super.run();

                try {
                    //删除本地数据
                    String path = SAVE_PATH + "/" + flag + "/";
                    File file = new File(path);

                    // Local files are removed before the server is asked, so they are gone even if
                    // the server delete later fails.
                    if (file.exists()){
                        StaticClass.deleDir(path);
                    }

                    //删除服务器数据
                    DataLoad dataLoad = new DataLoad();
                    // listener.Change is called only when the reply's result field equals
                    // "success", ignoring case, and it runs on whatever thread DataLoad uses for
                    // Success.
                    dataLoad.postData("func=delete_upload&flag=" + flag + "&userid=" + StaticClass.userid, new DataLoad.PostListener() {
                        @Override
                        public void Success(String json) {
                            try {
                                JSONObject o = new JSONObject(json);
                                if (o.getString("result").equalsIgnoreCase("success")){

                                    if (listener!=null)
                                        listener.Change();
                                }
                            }catch (Exception e){
                                Logs.addLog(tag, e);
                            }
                        }
                    });

                }catch (Exception e){
                    Logs.addLog(tag,e);
                }
            }
        }.start();
    }

    /**
     * 缩放图片大小，宽度不超过newWidth时返回原图
     * @param bitmap 原图
     * @param newWidth 目标宽度
     * @return 缩放后的图片，出错时为null
     */
    private Bitmap resizeBitmap(Bitmap bitmap,int newWidth) throws Exception{
        // Example: a 1800×1200 bitmap with newWidth 900 gives scaleWidth 0.5 and a 900×600 result;
        // an 800-wide bitmap gives 1.125 and is returned unchanged. Null is returned only when an
        // exception was caught.
        Bitmap newBitmap = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaleWidth = ((float)newWidth)/width;

            if (scaleWidth>=1.0f){
                return bitmap;
            }else{

                // The cast truncates, so 1001 × 0.5 gives 500, not 501.
                int newHeight = (int) (height * scaleWidth);

                // filter false uses nearest-neighbour sampling, which is faster but coarser than
                // bilinear.
                newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
        }catch (Exception e){
            Logs.addLog(tag,e);
        }

        return newBitmap;
    }

    /**
     * 加载主图片
     */
    private void loadImage(){

        try {
            //文件地址
            String imgpath = SAVE_PATH + "/" + flag + "/0.jpg";

            //检测文件是否存在
            File file = new File(imgpath);
            if (file.exists()){

                //从本地加载
                FileInputStream fis = new FileInputStream(imgpath);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();

                // Decoding happens on the calling thread, but the view is set through handler what
                // 0.
                Message m = new Message();
                m.what = 0;
                m.obj = bitmap;

                handler.sendMessage(m);
            }else{

                //从服务器加载
                String url = "https://photos.example/files/" + flag + "/0.png";

                // Glide shows the launcher icon while the remote image loads.
                Glide.with(mContext).load(url)
                        .placeholder(R.mipmap.ic_launcher)
                        .into(img_main);
            }
        }catch (Exception e){
            Logs.addLog(tag, e);
        }
    }

    /**
     * 加载数据，用于判断是否已上传服务器
     */
    private void loadData(){
        try {
            DataLoad dataLoad = new DataLoad();
            dataLoad.postData("func=check_upload&flag=" + flag, new DataLoad.PostListener() {
                @Override
                public void Success(String json) {

                    try {
                        JSONObject o = new JSONObject(json);
                        if (o.getString("result").equalsIgnoreCase("success")){

                            // getInt throws if the field is missing or not a number; that is
                            // logged and the state text stays unset.
                            upload = o.getInt("upload");

                            //刷新UI
                            Message m = new Message();
                            m.what = 1;
                            handler.sendMessage(m);
                        }
                    }catch (Exception e){
                        Logs.addLog(tag, e);
                    }
                }
            });
        }catch (Exception e){
            Logs.addLog(tag,e);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, normally
     * the UI thread. As a field initializer it is assigned before the constructor body runs, so
     * loadImage and loadData can already post to it.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what){

                    case 0: //加载主图
                        Bitmap bitmap = (Bitmap) msg.obj;
                        img_main.setImageBitmap(bitmap);
                        break;

                    case 1: //服务器状态
                        if (upload==1){
                            txt_state.setText("已上传");
                        }else{
                            txt_state.setText("未上传");
                        }
                        break;

                    // Drops any current dialog and makes a new one with the text in msg.obj, so
                    // repeated show requests leave one dialog on screen.
                    case 2: //显示Dialog
                        if (dialog!=null){
                            if (dialog.isShowing()){
                                dialog.dismiss();

                                dialog = null;
                            }
                        }

                        if (dialog!=null){
                            dialog = null;
                        }

                        if (dialog==null){
                            dialog = LoadingDialog.showDialog(mContext,msg.obj.toString());
                            dialog.show();
                        }

                        break;

                    // Ignored when no dialog exists, for example after a dismiss has already been
                    // handled.
                    case 3: //更新dialog
                        if (dialog!=null)
                            dialog.updateText(msg.obj.toString());
                        break;

                    // Closes the dialog if it is showing and clears the field, so a later update
                    // message does nothing.
                    case 4: //销毁Dialog
                        if (dialog!=null){

                            if (dialog.isShowing())
                                dialog.dismiss();

                            dialog = null;
                        }
                        break;
                }
            }catch (Exception e){
                Logs.addLog(tag, e);
            }
        }
    };

    /**
     * 显示加载的Dialog
     * @param content 显示的文字
     */
    public void showDialog(Context context, String content){
        Message m = new Message();
        m.what = 2;
        m.obj = content;
        handler.sendMessage(m);
    }

    /**
     * 更新加载的Dialog文字
     * @param content 显示的文字
     */
    public void updateDialog(String content){
        Message m = new Message();
        m.what = 3;
        m.obj = content;
        handler.sendMessage(m);
    }

    /**
     * 关闭加载的Dialog
     */
    public void dismissDialog(){
        Message m = new Message();
        m.what = 4;
        handler.sendMessage(m);
    }

    /**
     * Formats nDangQian / nZong as a percentage; with the default percent format's zero fraction
     * digits, 1 of 4 gives 25% and 1 of 3 rounds to 33%.
     */
    public String percent(int nZong,int nDangQian){
        String result = "";
        NumberFormat nf=NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(0);//最少保留0位小数
        result=nf.format((float)nDangQian/(float)nZong);
        return result;
    }
}
