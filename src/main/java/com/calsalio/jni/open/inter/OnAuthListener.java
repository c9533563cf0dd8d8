/*
 * Callback type, a sub-interface of the shared BaseListener marker, whose single method receives a
 * ServerBean.
 */
package com.calsalio.jni.open.inter;

import com.calsalio.jni.open.bean.ServerBean;

public interface OnAuthListener extends BaseListener{
    void onAuth(ServerBean serverBean);
}
