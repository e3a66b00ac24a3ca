// Stand-in for the iFlytek speech SDK's speaking callback (com.iflytek.cloud.SynthesizerListener),
// which can't be had here. The stand-in speaker never calls it, so it has no methods.
package com.iflytek.cloud;

public interface SynthesizerListener {
}
