/*
 * Fetches a URL over HTTP and returns the response body as text, either to a callback or as a
 * return value. Each call opens its own HttpURLConnection, reads the body line by line into a
 * StringBuilder and then disconnects. The two asynchronous methods do the same work as their
 * synchronous twins on a new thread. Any exception is logged through Logs and turns the result
 * into "{}", so callers always receive a JSON object string and never an exception. The POST
 * methods send params as a form-encoded body with a 3000 ms connect timeout.
 */
package cn.wellevex.classes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Http {

    /**
     * Source label passed to Logs.addLog for every failure in this class.
     */
    String tag = "Http";

    /**
     * Get请求
     * @param urlstr 请求的url
     * @param callBack 用于返回请求结果的回调接口
     */
    public void getHttp(final String urlstr, final HttpCallBack callBack) {
        // A fresh thread is started per call, so callBack.work runs on that background thread and
        // not on the caller's thread; any UI work in the callback has to be posted back to the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json;
                try {
                    //初始化一个url连接对象
                    URL url = new URL(urlstr);
                    //打开连接
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // getInputStream is the call that actually sends the request; connection
                    // failures and HTTP error statuses of 400 and above throw here, which ends in
                    // the "{}" fallback.
                    InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                    //使用输入流
                    BufferedReader bufferedReader = new BufferedReader(in);
                    //构造一个字符串缓存
                    StringBuilder str = new StringBuilder();
                    String line;
                    // readLine strips line terminators and each line is re-appended with "\n", so
                    // a body of "a\r\nb" becomes "a\nb\n"; a non-empty result always ends with a
                    // newline.
                    while ((line = bufferedReader.readLine()) != null) {
                        str.append(line).append("\n");
                    }
                    json = str.toString();
                    //关闭流
                    in.close();
                    urlConnection.disconnect();

                } catch (Exception e) {
                    Logs.addLog(tag,e);
                    // Failure yields an empty JSON object, so a caller cannot tell a failed
                    // request from a server that answered "{}".
                    json = "{}";
                }

                // Reached on both the success and the failure path, so the callback fires once per
                // request.
                callBack.work(json);
            }
        }).start();
    }

    /**
     * Get同步请求
     * @param urlstr 请求的url
     * @return 返回该url返回的json
     */
    public String getHttpSync(final String urlstr) {
        // Blocks the calling thread until the whole body is read; on the Android main thread the
        // platform throws NetworkOnMainThreadException, which the catch below turns into "{}".
        String json;
        try {
            //初始化一个url连接对象
            URL url = new URL(urlstr);
            //打开连接
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
            //使用输入流
            BufferedReader bufferedReader = new BufferedReader(in);
            //构造一个字符串缓存
            StringBuilder str = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                str.append(line).append("\n");
            }
            json = str.toString();
            //关闭流
            in.close();
            urlConnection.disconnect();

        } catch (Exception e) {
            Logs.addLog(tag,e);
            json = "{}";
        }
        return json;
    }

    /**
     * Post请求
     * @param urlstr 请求的url
     * @param params 请求的post数据
     * @param callBack 请求完成返回结果的回调接口
     */
    public void postHttp(final String urlstr, final String params, final HttpCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String json;
                //获得请求数据的byte数组
                byte[] data = params.getBytes();
                try {
                    //获得url对象
                    URL url = new URL(urlstr);
                    //请求url连接对象
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    //设置连接超时时间
                    urlConnection.setConnectTimeout(3000);
                    //允许输入并输出数据
                    urlConnection.setDoInput(true);
                    // Output must be enabled before getOutputStream is called, or the connection
                    // refuses to give a stream for the body.
                    urlConnection.setDoOutput(true);
                    //post请求
                    urlConnection.setRequestMethod("POST");
                    //不允许缓存
                    urlConnection.setUseCaches(false);
                    //设置头
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Headers have to be set before getOutputStream, which connects; setting them
                    // afterwards throws IllegalStateException.
                    urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
                    //获取对象流并传入请求数据
                    OutputStream os = urlConnection.getOutputStream();
                    // The body is written before getInputStream so the full request is sent before
                    // the response is read.
                    os.write(data);

                    //构造一个字符流缓存
                    InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(in);
                    //构造一个字符串缓存
                    StringBuilder str = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        str.append(line).append("\n");
                    }
                    json = str.toString();
                    //关闭流
                    in.close();
                    urlConnection.disconnect();

                } catch (Exception e) {
                    Logs.addLog(tag,e);
                    json = "{}";
                }

                // Receives either the response body or "{}" on this worker thread.
                callBack.work(json);
            }
        }).start();
    }

    /**
     * Post同步请求
     * @param urlstr 请求的url
     * @param params 请求的post数据
     * @return 返回请求的结果json
     */
    public String postHttpSync(final String urlstr, final String params) {

        // Same steps as postHttp, but runs on the caller's thread and returns the text instead of
        // calling back.
        String json;
        //获得请求数据的byte数组
        byte[] data = params.getBytes();
        try {
            //获得url对象
            URL url = new URL(urlstr);
            //请求url连接对象
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            //设置连接超时时间
            urlConnection.setConnectTimeout(3000);
            //允许输入并输出数据
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            //post请求
            urlConnection.setRequestMethod("POST");
            //不允许缓存
            urlConnection.setUseCaches(false);
            //设置头
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            //获取对象流并传入请求数据
            OutputStream os = urlConnection.getOutputStream();
            os.write(data);

            //构造一个字符流缓存
            InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(in);
            //构造一个字符串缓存
            StringBuilder str = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                str.append(line).append("\n");
            }
            json = str.toString();
            //关闭流
            in.close();
            urlConnection.disconnect();

        } catch (Exception e) {
            Logs.addLog(tag,e);
            json = "{}";
        }

        return json;
    }

}
