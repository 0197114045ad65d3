package com.sollarix.utils.oaid;

/**
 * 各厂商 OAID 获取方式
 */
public interface IOAID {

    /**
     * @return 当前设备是否支持该方式
     */
    boolean supported();

    /**
     * 获取 OAID，结果通过 getter 回调，可能是异步的
     */
    void doGet(IGetter getter);
}
