/*
 * Holds one command code and its byte payload as received from the server; until set, they stay
 * zero and null.
 */
package com.calsalio.jni.open.bean;

import java.io.Serializable;

/**
 * 服务器下发给设备的指令与数据
 */
public class RecvDataBean implements Serializable {
    private short cmd;
    private byte[] data;
    
    public short getCmd() {
        return cmd;
    }
    
    public void setCmd(short cmd) {
        this.cmd = cmd;
    }
    
    public byte[] getData() {
        return data;
    }
    
    public void setData(byte[] data) {
        this.data = data;
    }
}
