/*
 * Listener, a sub-interface of BaseListener, that takes a RecvDataBean and returns a short value
 * to its caller.
 */
package com.calsalio.jni.open.inter;

import com.calsalio.jni.open.bean.RecvDataBean;

/**
 * 上报接口
 */
public interface OnServerDataListener extends BaseListener {
    public short onServerReceive(RecvDataBean dataBean);
}
