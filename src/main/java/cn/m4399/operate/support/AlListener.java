/*
 * Callback receiving one finished AlResult.
 */
package cn.m4399.operate.support;

public interface AlListener<T> {
    void onFinished(AlResult<T> result);
}
