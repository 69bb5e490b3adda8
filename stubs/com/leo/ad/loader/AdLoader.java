// Stand-in for the maker's ad loader (com.leo.ad.loader.AdLoader): never has an ad, so no listener is ever called.
package com.leo.ad.loader;

import android.view.ViewGroup;

import com.leo.ad.loader.listener.AdLoadListener;
import com.leo.ad.loader.listener.SimpleAdListener;
import com.leo.ad.model.AdItem;
import com.leo.ad.model.NativeAd;

public class AdLoader {
    public void setAdListener(SimpleAdListener listener) {
    }

    public void setAdListener(AdLoadListener listener) {
    }

    public AdItem loadAd() {
        return null;
    }

    public NativeAd obtainAd() {
        return null;
    }

    public boolean hasAd(NativeAd ad) {
        return false;
    }

    public void bindAd(AdItem ad, ViewGroup container) {
    }

    public void showAd(NativeAd ad, ViewGroup container) {
    }

    public void release() {
    }
}
