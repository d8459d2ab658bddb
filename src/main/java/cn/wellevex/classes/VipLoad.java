/*
 * Sets the inherited tag and endpoint, then adapts the inherited PostListener callback to
 * VipListener. The posted parameters go through as given and the reply text comes back unchanged.
 */
package cn.wellevex.classes;

/**
 * Membership service of the payment site. Same contract as DataLoad: the reply text reaches the
 * listener on the worker thread, or "error" on any failure.
 */
public class VipLoad extends DataLoad {

    public VipLoad() {
        tag = "VipLoad";
        url = "https://manage.payhub.example/payment/api.aspx";
    }

    public void vipData(String params, final VipListener listener) {
        postData(params, new PostListener() {
            @Override
            public void Success(String result) {
                listener.Success(result);
            }
        });
    }

    public interface VipListener {
        void Success(String result);
    }
}
