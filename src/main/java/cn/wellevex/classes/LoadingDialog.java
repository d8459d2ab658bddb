/*
 * Builds a modal loading dialog with a text line and a spinning image. The static showDialog
 * creates a new themed instance each time, keeps it in the static dialog field and posts a message
 * so the static handler starts a 1.5 s endless rotation on the image. Callers must call show()
 * themselves. updateText, from any instance, changes the text of the most recently created dialog,
 * because it reads the static field.
 */
package cn.wellevex.classes;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wellevex.camera3d.R;

public class LoadingDialog extends Dialog {

    private Context context;
    /**
     * Holds only the newest dialog from showDialog; older instances are no longer reachable
     * through it.
     */
    private static LoadingDialog dialog;
    static Context mContext;
    static String tag = "MyDialog";

    private String content = "";
    private ImageView ivProgress;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * 显示加载的Dialog
     * @param context 上下文
     * @param text 显示的文字
     * @return 创建的Dialog
     */
    public static LoadingDialog showDialog(Context context, String text){
        mContext = context;
        // Each call builds a new instance; the previous one is not dismissed here.
        dialog = new LoadingDialog(mContext,R.style.MyDialog);
        dialog.setContentView(R.layout.layout_loading_dialog);
        dialog.setCanceledOnTouchOutside(false);

        TextView txt_loading = dialog.findViewById(R.id.txt_loading);
        txt_loading.setText(text);

        Message m = new Message();
        m.what = 0;
        // The animation starts in a later message, after the current one finishes, by which time a
        // caller on the same thread has already called show().
        handler.sendMessage(m);

        return dialog;
    }

    /**
     * 更新加载的文字
     * @param content 显示的文字
     */
    public void updateText(String content){
        if (dialog!=null){
            TextView txt_loading = dialog.findViewById(R.id.txt_loading);
            txt_loading.setText(content);
        }
    }

    /**
     * 设置旋转动画
     * @param animatedImg 旋转的视图
     * @param duration 一圈的时长
     */
    private static void setRoateAnimation(View animatedImg, int duration){

        // Rotates a full turn about the image's own centre, since both pivots are 0.5 relative to
        // itself.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setInterpolator(new LinearInterpolator());

        //设置动画执行的时间
        rotateAnimation.setDuration(duration);
        //设置动画重复执行的次数
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        //是否在该动画执行结束之后，控件（视图）仍然保存在结束状态
        rotateAnimation.setFillAfter(true);
        //设置延迟执行的时间
        rotateAnimation.setStartOffset(10);

        // setAnimation makes the rotation start when the view is next drawn.
        animatedImg.setAnimation(rotateAnimation);
    }

    /**
     * Static, so it binds to the Looper of the thread that first loads this class.
     */
    static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what){

                    case 0: //显示dialog
                        // Reads the static field, so it animates the latest dialog's image.
                        ImageView img_loading = (ImageView)dialog.findViewById(R.id.img_loading);
                        img_loading.setImageResource(R.mipmap.ic_launcher);
                        setRoateAnimation(img_loading,1500);
                        break;
                }
            }catch (Exception e){
                Logs.addLog(tag, e);
            }
        }
    };
}
