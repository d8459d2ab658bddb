/*
 * Declares two no-argument callbacks, onStart and onStop, for implementers to provide.
 */
package cn.wellevex.classes;

public interface IActivityLifiCycle {
    public void onStart();
    public void onStop();
}
