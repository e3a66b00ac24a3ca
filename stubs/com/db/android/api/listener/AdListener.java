// Stand-in for the ad SDK's listener (com.db.android.api), which can't be had here.
package com.db.android.api.listener;

public interface AdListener {

    void onAdOpened(boolean hasAd);

    void onAdCloseed();

    void onAdClick();
}
