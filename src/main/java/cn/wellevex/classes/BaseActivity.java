/*
 * Base Activity whose UI helpers can be called from any thread: each public helper posts a message
 * to handlerMain, and the message's what code picks a branch. Code 0 shows a toast, 1 to 3 show,
 * update and dismiss a single loading dialog, and 4 shows an alert with up to two buttons. The
 * dialog and alert fields keep at most one of each. The button listeners are stored when Alert is
 * called and read at click time. Subclasses must set mContext, because every branch and
 * openWebbrowser use it.
 */
package cn.wellevex.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.wellevex.camera3d.R;

import java.text.NumberFormat;

public class BaseActivity extends Activity {
    LoadingDialog dialog;
    /**
     * Starts as null. A branch that runs before a subclass sets it fails inside the handler's try,
     * and that failure is only logged.
     */
    public Context mContext = null;
    AlertDialog alert;
    /**
     * These are fields rather than per-dialog captures, so a later Alert call replaces the
     * callbacks of an alert that is still showing.
     */
    private AlertListener btn1listener;
    private AlertListener btn2listener;
    String tag = "BaseActivity";
    public SettingHelper settingHelper = null;

    /**
     * Built during Activity construction, so it is bound to that thread's looper and the dialogs
     * and toasts are created there.
     */
    Handler handlerMain = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:
                        ToastUtils.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        break;
                    // Any existing loading dialog is dismissed and dropped before a new one is
                    // built, so a second showDialog replaces the first rather than stacking.
                    case 1:
                        if (null != dialog && dialog.isShowing()) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        if (null != dialog) {
                            dialog = null;
                        }
                        if (null == dialog) {
                            dialog = LoadingDialog.showDialog(mContext, msg.obj.toString());
                            dialog.show();
                        }
                        break;
                    case 2:
                        // An update with no loading dialog is silently ignored.
                        if (null != dialog) dialog.updateText(msg.obj.toString());
                        break;
                    case 3:
                        if (null != dialog) {
                            if (dialog.isShowing()) dialog.dismiss();
                            dialog = null;
                        }
                        break;
                    case 4:
                        // A previous alert is closed first, so only the newest one stays on
                        // screen.
                        if (null != alert) {
                            if (alert.isShowing()) alert.dismiss();
                            alert = null;
                        }
                        // The array needs at least four entries, in the order title, message,
                        // positive label, negative label. A shorter array throws and the alert is
                        // not shown.
                        final String[] datas = (String[]) msg.obj;
                        String title = datas[0];
                        String message = datas[1];
                        String btn1text = datas[2];
                        String btn2text = datas[3];
                        AlertDialog.Builder buidler = new AlertDialog.Builder(mContext)
                                .setTitle(title).setMessage(message).setIcon(R.mipmap.ic_launcher);
                        // An empty label omits that button, so passing two empty labels gives an
                        // alert with no buttons. A null label throws inside the try and is logged.
                        if (!btn1text.equalsIgnoreCase("")) {
                            buidler.setPositiveButton(btn1text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Builder buttons close the dialog on their own; the listener
                                    // only receives the click.
                                    if (null != btn1listener) {
                                        btn1listener.Success();
                                    }
                                }
                            });
                        }
                        if (!btn2text.equalsIgnoreCase("")) {
                            buidler.setNegativeButton(btn2text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (null != btn2listener) {
                                        btn2listener.Success();
                                    }
                                }
                            });
                        }
                        alert = buidler.create();
                        alert.show();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Logs.addLog(tag, ex);
            }
        }
    };

    public interface AlertListener {
        void Success();
    }

    /**
     * Saves both callbacks and hands the text array to the handler's code-4 branch.
     */
    public void Alert(String[] nAlert, AlertListener listener1, AlertListener listener2) {
        btn1listener = listener1;
        btn2listener = listener2;
        Message message = new Message();
        message.what = 4;
        message.obj = nAlert;
        handlerMain.sendMessage(message);
    }

    public void MessageBox(String nText) {
        Message message = new Message();
        message.what = 0;
        message.obj = nText;
        handlerMain.sendMessage(message);
    }

    /**
     * The loading dialog is built with mContext, not with the context argument.
     */
    public void showDialog(Context context, String nMessage) {
        Message message = new Message();
        message.what = 1;
        message.obj = nMessage;
        handlerMain.sendMessage(message);
    }

    public void updateDialog(String nMessage) {
        Message message = new Message();
        message.what = 2;
        message.obj = nMessage;
        handlerMain.sendMessage(message);
    }

    public void dismissDialog() {
        Message message = new Message();
        message.what = 3;
        handlerMain.sendMessage(message);
    }

    /**
     * Divides as float and formats as a locale percentage rounded to a whole number, e.g. max 200
     * and now 50 give 0.25, shown as 25%. A max of 0 yields a non-finite ratio rather than an
     * exception.
     */
    public String percent(int max, int now) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat.format((float) now / max);
    }

    /**
     * The whole string must be exactly 11 digits with a leading 1: eleven digits starting with 1
     * pass, while ten digits or a leading 2 fail. Null and empty strings return false before the
     * regex runs.
     */
    public boolean IsMobile(String str) {
        if (TextUtils.isEmpty(str))
            return false;
        return str.matches("[1]\\d{10}");
    }

    /**
     * Throws nothing: any failure to start the view intent is logged.
     */
    public void openWebbrowser(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUrl = Uri.parse(url);
            intent.setData(contentUrl);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

}
