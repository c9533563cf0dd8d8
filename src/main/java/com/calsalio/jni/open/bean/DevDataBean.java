/*
 * Holds the device settings handed to the native calls as one bean. Setting deviceCode parses it
 * into brandId, deviceType, deviceSubType and deviceNumber. Those four fields also have their own
 * setters, and later setter calls are not checked against deviceCode. parseDeviceCode runs only
 * from setDeviceCode, so the parsed values change only when a new code is set.
 */
package com.calsalio.jni.open.bean;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class DevDataBean implements Serializable {
    private String appId;
    //模块类型
    private int moduleType = 1;
    private String deviceCode;
    //设备密钥
    private String deviceKey;
    //模块MAC地址
    private String deviceMac;
    private byte[] configData;
    
    //这四个从 deviceCode中映射出来
    private int brandId;
    private int deviceType;
    private int deviceSubType;
    private int deviceNumber;
    private int dataVersion = 1;
    
    
    private int encryptType;
    private String appSecret;
    
    private ServerAuthBean serverAuthBean;
    
    /**
     * Requires exactly 16 characters; null or any other length returns early and leaves the four
     * parsed fields unchanged. A non-hex character makes hexString2Bytes throw
     * NumberFormatException, after setDeviceCode has already stored the code. For example,
     * "0000000100020304" gives brandId 1, deviceType 2, deviceSubType 3 and deviceNumber 4.
     */
    private void parseDeviceCode() {
        
        if (null == deviceCode) {
            return;
        }
        if (deviceCode.length() != 16) {
            return;
        }
        byte[] deviceCodes = hexString2Bytes(deviceCode);
        if (deviceCodes.length != 8) {
            return;
        }
        // ByteBuffer reads big-endian by default, so the first hex pair is the most significant
        // byte. flip resets the position to 0 so the reads below start at the first byte.
        ByteBuffer byteBuffer = ByteBuffer.allocate(deviceCodes.length);
        byteBuffer.put(deviceCodes);
        byteBuffer.flip();
        /**
         * 设备代码由16位十六进制字符(8字节)构成。<br><br>
         * 数据规则：<br>
         * 0 ～ 7：4字节 品牌<br>
         * 8 ～ 11：2字节 设备类型<br>
         * 12 ～ 13：1字节 设备子类型<br>
         * 14 ～ 15：1字节 设备编号<br>
         */
        brandId = byteBuffer.getInt();
        // The masks return unsigned values: "ffff" gives deviceType 65535 rather than -1. brandId
        // is read without a mask, so a code starting "80000000" gives -2147483648.
        deviceType = byteBuffer.getShort() & 0xFFFF;
        deviceSubType = byteBuffer.get() & 0xFF;
        deviceNumber = byteBuffer.get() & 0xFF;
        
    }
    
    
    /**
     * Parses each pair of characters as a base-16 number in either case. "ff" becomes 255, and
     * byteValue stores it as -1. With an odd length the last character is dropped, and a null
     * string throws NullPointerException.
     */
    public static byte[] hexString2Bytes(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hexString.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return bytes;
    }
    
    public ServerAuthBean getServerAuthBean() {
        return serverAuthBean;
    }
    
    public void setServerAuthBean(ServerAuthBean serverAuthBean) {
        this.serverAuthBean = serverAuthBean;
    }
    
    @Override
    public String toString() {
        // appSecret, encryptType and dataVersion are left out of this text.
        return "DevDataBean{" +
                "appId='" + appId + '\'' +
                ", moduleType=" + moduleType +
                ", deviceCode='" + deviceCode + '\'' +
                ", deviceKey='" + deviceKey + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", configData=" + Arrays.toString(configData) +
                ", brandId=" + brandId +
                ", deviceType=" + deviceType +
                ", deviceSubType=" + deviceSubType +
                ", deviceNumber=" + deviceNumber +
                ", serverAuthBean=" + serverAuthBean +
                '}';
    }
    
    public int getEncryptType() {
        return encryptType;
    }
    
    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }
    
    public String getAppSecret() {
        return appSecret;
    }
    
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }
    
    public int getBrandId() {
        return brandId;
    }
    
    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }
    
    public int getDeviceType() {
        return deviceType;
    }
    
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
    
    public int getDataVersion() {
        return dataVersion;
    }
    
    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }
    
    public int getDeviceSubType() {
        return deviceSubType;
    }
    
    public void setDeviceSubType(int deviceSubType) {
        this.deviceSubType = deviceSubType;
    }
    
    public int getDeviceNumber() {
        return deviceNumber;
    }
    
    public void setDeviceNumber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }
    
    public String getAppId() {
        return appId;
    }
    
    public void setAppId(String appId) {
        this.appId = appId;
    }
    
    public int getModuleType() {
        return moduleType;
    }
    
    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }
    
    public String getDeviceCode() {
        return deviceCode;
    }
    
    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
        // Runs on every set, so replacing a valid code with a valid one updates all four derived
        // fields.
        parseDeviceCode();
    }
    
    public String getDeviceKey() {
        return deviceKey;
    }
    
    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }
    
    public String getDeviceMac() {
        return deviceMac;
    }
    
    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
    
    public byte[] getConfigData() {
        return configData;
    }
    
    public void setConfigData(byte[] configData) {
        this.configData = configData;
    }
    
}
