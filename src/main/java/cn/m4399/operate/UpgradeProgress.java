package cn.m4399.operate;

/**
 * Progress of an upgrade step, answered on the main thread.
 */
public abstract class UpgradeProgress<T> {
    public void onStart() {
    }

    public void onProgress(long... values) {
    }

    public abstract void onFinished(int code, String msg, T result);
}
