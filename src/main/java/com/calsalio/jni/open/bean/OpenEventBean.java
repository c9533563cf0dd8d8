/*
 * Carries one native callback event to COpenSDK.onDataCallBack. mainEvent selects the handler, and
 * hashCode is the listener id given at registration. code above zero marks success for data
 * events, and frameId appears in listener messages. object holds the payload, such as a ServerBean
 * or a RecvDataBean.
 */
package com.calsalio.jni.open.bean;

import java.io.Serializable;

public class OpenEventBean implements Serializable {
    private int mainEvent;
    private long frameId;
    private int code;
    private int hashCode;
    private Object object;
    
    public int getMainEvent() {
        return mainEvent;
    }
    
    public long getFrameId() {
        return frameId;
    }
    
    public void setFrameId(long frameId) {
        this.frameId = frameId;
    }
    
    public void setMainEvent(int mainEvent) {
        this.mainEvent = mainEvent;
    }
    
    
    public int getCode() {
        return code;
    }
    
    public void setCode(int code) {
        this.code = code;
    }
    
    public int getHashCode() {
        return hashCode;
    }
    
    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }
    
    public Object getObject() {
        return object;
    }
    
    public void setObject(Object object) {
        this.object = object;
    }
}
