// Stand-in for the iFlytek speech SDK's recognition result (com.iflytek.cloud.RecognizerResult),
// which can't be had here: the JSON text of one result. The stand-in recognizer makes none.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
