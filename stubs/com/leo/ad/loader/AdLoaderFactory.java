// Stand-in for the maker's ad service (com.leo.ad.loader.AdLoaderFactory): every slot gets a loader that never has an ad.
package com.leo.ad.loader;

public final class AdLoaderFactory {
    public static AdLoader create(int slot) {
        return new AdLoader();
    }
}
