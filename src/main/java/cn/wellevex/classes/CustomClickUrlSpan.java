/*
 * Clickable text span that forwards clicks to a listener along with the clicked view; the URL
 * given to the constructor stays in the span and is not passed on.
 */
package cn.wellevex.classes;

import android.text.style.ClickableSpan;
import android.view.View;

public class CustomClickUrlSpan extends ClickableSpan {
    private OnLinkClickListener mListener;
    private String url="";
    public CustomClickUrlSpan(String url,OnLinkClickListener mListener){
        this.url = url;
        this.mListener = mListener;
    }
    @Override
    public void onClick(View widget) {
        // With a null listener a click does nothing.
        if (mListener != null) {
            mListener.onLinkClick(widget);
        }
    }
    public interface OnLinkClickListener {
        void onLinkClick(View view);
    }
}
