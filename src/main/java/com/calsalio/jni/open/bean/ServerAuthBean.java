/*
 * Holds the server address a device authorizes against; the port is a signed short, so ports above
 * 32767 are stored negative.
 */
package com.calsalio.jni.open.bean;

import java.io.Serializable;

/**
 * 设备授权的服务器地址
 */
public class ServerAuthBean implements Serializable {
    private String ip;
    private short port;
    
    public String getIp() {
        return ip;
    }
    
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public short getPort() {
        return port;
    }
    
    public void setPort(short port) {
        this.port = port;
    }
}
