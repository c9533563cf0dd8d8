/*
 * Single-method callback that does not extend BaseListener, so it cannot be passed where a
 * BaseListener is expected.
 */
package com.calsalio.jni.open.inter;

public interface OnResetListener {
    void onResetSucess();
}
