/*
 * Receives one OAID lookup's outcome: the value or the exception.
 */
package com.sollarix.utils.oaid;

/**
 * OAID 获取结果回调
 */
public interface IGetter {

    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
