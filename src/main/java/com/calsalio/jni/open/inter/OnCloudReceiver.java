package com.calsalio.jni.open.inter;

import com.calsalio.jni.open.bean.PacketData;
import com.calsalio.jni.open.bean.RecvDataBean;

/**
 * 接收HET平台控制指令
 */
public interface OnCloudReceiver extends BaseListener {
    /**
     * 将接受到的数据 根据一定的原则组包
     */
    public PacketData onServerReceive(RecvDataBean dataBean);
}
