// Stand-in for the iFlytek speech SDK's init callback (com.iflytek.cloud.InitListener), which can't
// be had here. code 0 means success.
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
