// Stand-in for the maker's ad listener (com.leo.ad.loader.listener.SimpleAdListener); the stand-in loader never calls it.
package com.leo.ad.loader.listener;

import com.leo.ad.model.AdInfo;
import com.leo.ad.model.AdItem;

public class SimpleAdListener {
    public void onAdLoaded(AdItem ad, AdInfo info) {
    }
}
