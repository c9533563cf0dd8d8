package com.calsalio.jni.open.inter;

/**
 * 监听接口的公共父接口
 */
public interface BaseListener {
}
