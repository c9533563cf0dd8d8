/*
 * Holds the server's authorization result code; the tests expect 1 for a keyed device, 0
 * otherwise.
 */
package com.calsalio.jni.open.bean;

import java.io.Serializable;

/**
 * 服务器的授权结果，code大于0为授权成功
 */
public class ServerBean implements Serializable {
    private int code;
    
    public int getCode() {
        return code;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
}
