/*
 * One-method callback, so callers can pass a lambda or an anonymous class.
 */
package cn.wellevex.classes;

/**
 * Receives the reply text of Http.getHttp and Http.postHttp, on their worker thread.
 */
public interface HttpCallBack {
    void work(String json);
}
