/*
 * Stand-in for Baidu speech recognition's result (com.baidu.aip.asrwakeup3.core.recog.RecogResult),
 * a remote service not available here: the texts recognised and the error code, 0 for none.
 */
package com.baidu.aip.asrwakeup3.core.recog;

public class RecogResult {
    private final String[] resultsRecognition;
    private final int error;

    public RecogResult(String[] resultsRecognition, int error) {
        this.resultsRecognition = resultsRecognition;
        this.error = error;
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public int getError() {
        return error;
    }
}
