/*
 * Pairs a command code with a byte payload, used as a frame to upload or as the answer to a server
 * command.
 */
package com.calsalio.jni.open.bean;

import java.io.Serializable;

/**
 * 数据包：上报给服务器的指令与数据，或回复给jni库的结果
 */
public class PacketData implements Serializable {
    private short cmd;
    private byte[] data;
    
    /**
     * Leaves data null: a command with no payload.
     */
    public PacketData(short cmd) {
        this.cmd = cmd;
    }
    
    public PacketData(short cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }
    
    public short getCmd() {
        return cmd;
    }
    
    public void setCmd(short cmd) {
        this.cmd = cmd;
    }
    
    public byte[] getData() {
        return data;
    }
}
