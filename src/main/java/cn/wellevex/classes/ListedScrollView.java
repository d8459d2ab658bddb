/*
 * Extends ScrollView so it reports the vertical scroll offset to one OnScrollListener, both during
 * touch and while a fling keeps moving after the finger lifts. Every touch event reports the
 * current offset; on ACTION_UP a message to handler starts polling getScrollY every 5 ms. Each
 * poll reports the offset and posts again only while it differs from lastScrollY, so polling ends
 * one tick after the view stops.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ListedScrollView extends ScrollView {

    private OnScrollListener onScrollListener;
    /**
     * 主要是用在用户手指离开MyScrollView，MyScrollView还在继续滑动，我们用来保存Y的距离，然后做比较
     */
    private int lastScrollY;
    /**
     * Created on the thread that constructs the view, so polling and onScroll calls run on that
     * thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int scrollY = ListedScrollView.this.getScrollY();

            //此时的距离和记录下的距离不相等，在隔5毫秒给handler发送消息
            if(lastScrollY != scrollY){
                lastScrollY = scrollY;
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
            }
            if(onScrollListener != null){
                onScrollListener.onScroll(scrollY);
            }

        }

    };

    /**
     *重写构造函数
     *
     * @param context
     */
    public ListedScrollView(Context context) {
        // All constructors lead to the three-argument one with defStyleAttr 0.
        this(context, null);
    }

    public ListedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置滚动接口
     * @param onScrollListener
     */
    public void setOnScrollListener(OnScrollListener onScrollListener){
        this.onScrollListener = onScrollListener;
    }

    /**
     * 用于用户手指离开MyScrollView的时候获取MyScrollView滚动的Y距离，然后回调给onScroll方法中
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // lastScrollY is refreshed only when a listener is set; it is the starting point the
        // post-lift polling compares against.
        if(onScrollListener != null){
            lastScrollY = this.getScrollY();
            onScrollListener.onScroll(lastScrollY);
        }
        switch(ev.getAction()){
            case MotionEvent.ACTION_UP:
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
                break;
        }
        // The parent still does the actual scrolling and decides whether the event was consumed.
        return super.onTouchEvent(ev);
    }

    /**
     *滚动的回调接口
     */
    public interface OnScrollListener{
        /**
         * 监听滚动Y值变化
         * @param y
         */
        public void onScroll(int y);
    }
}
