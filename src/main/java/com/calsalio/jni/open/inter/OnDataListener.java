/*
 * Callback pair, a sub-interface of BaseListener, that carries either a result or an error, each
 * as a String.
 */
package com.calsalio.jni.open.inter;

/**
 * @desc 此接口用于作为JNI，APP回掉接口
 */
public interface OnDataListener extends BaseListener {

    void onSucess(String data);
    void onFailed(String error);
}
