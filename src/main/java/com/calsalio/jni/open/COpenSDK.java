/*
 * Java side of a native library that matches callbacks to listeners by an integer id, the
 * listener's hashCode. Each public request method first records the listener in listeners, and in
 * pending for one-shot requests, then passes the id to a private native method; 0 means no
 * listener. The native side calls onDataCallBack with an OpenEventBean carrying that id, and
 * mainEvent picks dataCall, authCall or serverCall, which look up and invoke the listener. The
 * listener is removed once pending reaches zero. The static block loads the library when the class
 * initializes, before the single lazily created instance runs its native constructor.
 */
package com.calsalio.jni.open;

import com.calsalio.jni.open.bean.DevDataBean;
import com.calsalio.jni.open.bean.OpenEventBean;
import com.calsalio.jni.open.bean.PacketData;
import com.calsalio.jni.open.bean.RecvDataBean;
import com.calsalio.jni.open.bean.ServerBean;
import com.calsalio.jni.open.inter.OnAuthListener;
import com.calsalio.jni.open.inter.OnCloudReceiver;
import com.calsalio.jni.open.inter.OnDataListener;
import com.calsalio.jni.open.inter.OnServerDataListener;
import com.calsalio.jni.open.inter.BaseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class COpenSDK {
    
    /**
     * Keyed by listener hashCode and shared by the registration methods and the callbacks. A
     * second listener with the same hashCode replaces the first, so callbacks for both ids reach
     * the later one.
     */
    private Map<Integer, BaseListener> listeners = new HashMap<>();
    
    /** 同一监听的未回调次数，最后一次回调后才移除监听 */
    private Map<Integer, Integer> pending = new ConcurrentHashMap<>();
    
    /**
     * The native constructor is safe to call here because the static block has already loaded the
     * library by the time any instance is built.
     */
    private COpenSDK() {
        constructor();
    }
    
    private static COpenSDK instance = null;
    
    
    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static COpenSDK getInstance() {
        if (null == instance) {
            synchronized (COpenSDK.class) {
                if (null == instance) {
                    instance = new COpenSDK();
                }
            }
        }
        return instance;
    }
    
    private native void constructor();
    
    /**
     * The private native methods take the id that callbacks later carry back in
     * OpenEventBean.getHashCode(); the public wrappers below supply it.
     */
    private native boolean oneKeyStart(DevDataBean bean, int hashCode);
    
    private native boolean clifeAuth(DevDataBean bean, int hashCode);
    
    private native int uploadHistory(List<byte[]> data, int flag, int id);
    
    private native int send(PacketData data, int id);
    
    private native void setOnServerDataListener(int id);
    
    private native void setOnServerRecevier(int id);
    
    
    /**
     * 非jni调用，是jni库调用。
     *
     * @param eventBean 此为中转站，根据hashCode匹配到需要回调的
     */
    private PacketData dataCall(OpenEventBean eventBean) {
        // Returns -1 when there is no event or no listener for the id, and 0 otherwise, including
        // when the listener is not an OnDataListener.
        if (null == eventBean) {
            return new PacketData((short) -1);
        }
        int hashCode = eventBean.getHashCode();
        BaseListener listener = listeners.get(hashCode);
        if (null == listener) {
            return new PacketData((short) -1);
        }
        if (listener instanceof OnDataListener) {
            OnDataListener lis = (OnDataListener) listener;
            // Only a positive code counts as success: code 1 with frameId 42 calls onSucess("
            // frameId:42"), while code 0 or -3 calls onFailed.
            if (eventBean.getCode() > 0) {
                lis.onSucess(" frameId:" + eventBean.getFrameId());
            } else {
                lis.onFailed(" frameId:" + eventBean.getFrameId());
            }
            // Runs only for OnDataListener, after the callback, so the listener is still present
            // while it is being invoked.
            release(hashCode);
        }
        return new PacketData((short) 0);
    }
    
    /**
     * 非jni调用，是jni库调用。
     * <p>
     * 用来处理授权回调
     *
     * @param eventBean 此为中转站，根据hashCode匹配到需要回调的
     */
    private PacketData authCall(OpenEventBean eventBean) {
        // Returns -1 if the event, the listener or the payload object is missing.
        if (null == eventBean) {
            return new PacketData((short) -1);
        }
        int hashCode = eventBean.getHashCode();
        BaseListener listener = listeners.get(hashCode);
        if (null == listener) {
            return new PacketData((short) -1);
        }
        
        Object obj = eventBean.getObject();
        if (null == obj) {
            return new PacketData((short) -1);
        }
        // Only a ServerBean payload ends the request; any other payload returns 0 and leaves the
        // listener and its count in place. release still runs when the listener is not an
        // OnAuthListener.
        if (obj instanceof ServerBean) {
            if (listener instanceof OnAuthListener) {
                OnAuthListener lis = (OnAuthListener) listener;
                lis.onAuth((ServerBean) obj);
            }
            release(hashCode);
        }
        return new PacketData((short) 0);
    }
    
    
    /**
     * computeIfPresent updates the count for one key atomically. For example, a count of 2 becomes
     * 1 and the listener stays; a count of 1 removes the listener, and returning null deletes the
     * pending entry. An id with no pending entry, such as a server listener, is left untouched.
     */
    private void release(int hashCode) {
        pending.computeIfPresent(hashCode, (key, count) -> {
            if (count > 1) {
                return count - 1;
            }
            listeners.remove(key);
            return null;
        });
    }
    
    /**
     * Never calls release, so server listeners answer every event sent to their id. An
     * OnServerDataListener's short result is wrapped in a PacketData, while an OnCloudReceiver
     * returns its own PacketData to the native side. A payload that is not a RecvDataBean, or any
     * other listener type, gets 0.
     */
    private PacketData serverCall(OpenEventBean eventBean) {
        if (null == eventBean) {
            return new PacketData((short) -1);
        }
        int hashCode = eventBean.getHashCode();
        Object obj = eventBean.getObject();
        BaseListener listener = listeners.get(hashCode);
        if (null == listener) {
            return new PacketData((short) -1);
        }
        if (listener instanceof OnServerDataListener) {
            OnServerDataListener lis = (OnServerDataListener) listener;
            if (obj instanceof RecvDataBean) {
                short ret = lis.onServerReceive((RecvDataBean) obj);
                return new PacketData(ret);
            }
        } else if (listener instanceof OnCloudReceiver) {
            OnCloudReceiver lis = (OnCloudReceiver) listener;
            if (obj instanceof RecvDataBean) {
                return lis.onServerReceive((RecvDataBean) obj);
            }
        }
        return new PacketData((short) 0);
    }
    
    /**
     * jni回调统一处理
     *
     * @param eventBean 此为中转站，根据hashCode匹配到需要回调的
     */
    private PacketData onDataCallBack(OpenEventBean eventBean) {
        if (null == eventBean) {
            return new PacketData((short) -1);
        }
        // Events 0, 1, 2, 4 and 6 share dataCall, 3 goes to authCall and 5 to serverCall; any
        // other value returns 0 without touching listeners.
        switch (eventBean.getMainEvent()) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
                return dataCall(eventBean);
            case 3:
                return authCall(eventBean);
            case 5:
                return serverCall(eventBean);
            default:
                break;
        }
        return new PacketData((short) 0);
    }
    
    
    //----------------------------------------------------------------------------------------------
    /**
     * 授权成功返回true,未成功则返回false
     */
    public native boolean isAuthed();
    
    /**
     * @return true  成功调用Java回调
     */
    public native boolean testJavaCallback(OnDataListener event);
    
    
    public native void setDevBean(DevDataBean bean);
    
    /**
     * 非局域网，需要连接服务器才能获取设备状态
     */
    public native boolean clifeConn(String ip, short port);
    
    /**
     * 非局域网，需要心跳维持长连接
     *
     * @param time 心跳时间
     */
    public native void setHeartBeat(int time);
    
    
    /**
     * 停止
     */
    public native void stop();
    
    /**
     * 重置
     */
    public native void reset();
    
    /**
     * jni测试函数
     */
    public native void testJni(String str);
    //----------------------------------------------------------------------------------------------
    
    
    /**
     * 1.提供配网结构，可实现一键配网局域网发现，局域网连接，服务器授权登录、设备影子组装、设备影子同步
     */
    public boolean oneKeyStart(DevDataBean bean, OnDataListener listener) {
        // The listener is counted and stored before the native call, so a callback for this id can
        // always find it.
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            // merge starts the count at 1 and adds 1 for each further request made with the same
            // listener while one is outstanding, so with two requests the first callback leaves
            // the listener registered.
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return oneKeyStart(bean, hashCode);
    }
    
    /**
     * 2.提供设备授权操作，直接选择服务器链接后调用改接口进行授权操作
     */
    public boolean clifeAuth(DevDataBean bean, OnAuthListener listener) {
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return clifeAuth(bean, hashCode);
    }
    
    /**
     * 3.提供历史数据上传
     */
    public int uploadHistory(List<byte[]> data, OnDataListener listener) {
        // Delegates with flag 0.
        return uploadHistory(data, 0, listener);
    }
    
    public int uploadHistory(List<byte[]> data, int flag, OnDataListener listener) {
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return uploadHistory(data, flag, hashCode);
    }
    
    
    public int uploadWarm(byte[] data, OnDataListener listener) {
        // The command set here is overwritten by the overload, which always sends 270.
        PacketData packetData = new PacketData((short) 260, data);
        return uploadWarm(packetData, listener);
    }
    
    public int uploadWarm(PacketData packetData, OnDataListener listener) {
        // A null packet returns -1 before any listener is registered, so nothing is left pending.
        if (null == packetData) {
            return -1;
        }
        packetData.setCmd((short) 270);
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return send(packetData, hashCode);
    }
    
    
    public int uploadConfig(byte[] data, OnDataListener listener) {
        PacketData packetData = new PacketData((short) 260, data);
        return uploadConfig(packetData, listener);
    }
    
    public int uploadConfig(PacketData packetData, OnDataListener listener) {
        if (null == packetData) {
            return -1;
        }
        // Forces the command to 260 whatever the caller's packet carried.
        packetData.setCmd((short) 260);
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return send(packetData, hashCode);
    }
    
    public int uploadRun(byte[] data, OnDataListener listener) {
        PacketData packetData = new PacketData((short) 261, data);
        return uploadRun(packetData, listener);
    }
    
    public int uploadRun(PacketData packetData, OnDataListener listener) {
        if (null == packetData) {
            return -1;
        }
        // Forces the command to 261.
        packetData.setCmd((short) 261);
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return send(packetData, hashCode);
    }
    
    /**
     * Unlike the upload methods above, this sends the packet with the command the caller set.
     */
    public int upload(PacketData packetData, OnDataListener listener) {
        if (null == packetData) {
            return -1;
        }
        int hashCode = 0;
        if (null != listener) {
            hashCode = listener.hashCode();
            pending.merge(hashCode, 1, Integer::sum);
            listeners.put(hashCode, listener);
        }
        return send(packetData, hashCode);
    }
    
    
    /**
     * Stored without a pending count, so the listener stays in the map. A later, different
     * listener is added under its own id, and the older entry is not removed. A null listener is
     * ignored.
     */
    public void setOnServerDataListener(OnServerDataListener listener) {
        if (null != listener) {
            int hashCode = listener.hashCode();
            System.out.println("## clife.uu##" + "setOnServerDataListener " + hashCode);
            listeners.put(hashCode, listener);
            setOnServerDataListener(hashCode);
        }
    }
    
    /**
     * Same registration as setOnServerDataListener, but serverCall returns this listener's
     * PacketData unchanged.
     */
    public void setOnServerReceiver(OnCloudReceiver listener) {
        if (null != listener) {
            int hashCode = listener.hashCode();
            System.out.println("## clife.uu##" + "setOnServerReceiver " + hashCode);
            listeners.put(hashCode, listener);
            setOnServerRecevier(hashCode);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------------
    
    
    static {
        // Runs at class initialization, so the library is loaded before any native method,
        // including the constructor's, can be called.
        System.loadLibrary("copen");
        System.out.println("##clife.uu##" + "编译日期：2022-01-04 13:31:34");
    }
}
