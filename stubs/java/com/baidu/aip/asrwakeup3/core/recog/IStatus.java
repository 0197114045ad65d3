/*
 * Stand-in for Baidu speech recognition's recogniser states (com.baidu.aip.asrwakeup3.core.recog
 * .IStatus), a remote service not available here. The game shell implements it and reads none of
 * its states, so it carries none.
 */
package com.baidu.aip.asrwakeup3.core.recog;

public interface IStatus {
}
