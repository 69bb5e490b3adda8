// Stand-in for the maker's ad listener (com.leo.ad.loader.listener.AdLoadListener); the stand-in loader never calls it.
package com.leo.ad.loader.listener;

import com.leo.ad.model.AdIdentifier;
import com.leo.ad.model.NativeAd;

public class AdLoadListener {
    public void onAdLoaded(NativeAd ad, AdIdentifier identifier) {
    }
}
