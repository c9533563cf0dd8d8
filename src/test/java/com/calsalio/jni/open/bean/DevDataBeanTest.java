/*
 * Checks how a device code splits into brand id, type, subtype and number; a 14-digit code set
 * after a valid one leaves them unchanged.
 */
package com.calsalio.jni.open.bean;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DevDataBeanTest {
    @Test
    public void deviceCodeOf16HexDigitsFillsItsFourParts() {
        DevDataBean bean = new DevDataBean();
        bean.setDeviceCode("FFFFFFFE80FF8081");
        bean.setDeviceCode("0000000A000203");
        // FFFFFFFE gives brand id -2, so it is taken as a signed value.
        assertEquals(-2, bean.getBrandId());
        assertEquals(0x80FF, bean.getDeviceType());
        assertEquals(0x80, bean.getDeviceSubType());
        assertEquals(0x81, bean.getDeviceNumber());
    }
}
