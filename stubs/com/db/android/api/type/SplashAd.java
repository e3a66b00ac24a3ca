// Stand-in for the ad SDK's splash ad (com.db.android.api), which can't be had here: there is
// never an ad, so open() answers onAdOpened(false) at once.
package com.db.android.api.type;

import android.content.Context;

import com.db.android.api.listener.AdListener;

public class SplashAd {

    private AdListener mListener;

    public SplashAd(Context context) {
    }

    public void setmListener(AdListener listener) {
        mListener = listener;
    }

    public void open(boolean showTime) {
        if (mListener != null)
            mListener.onAdOpened(false);
    }

    public void onClear() {
        mListener = null;
    }
}
