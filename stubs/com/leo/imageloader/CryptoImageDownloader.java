// Stand-in for the maker's image loader downloader of "networkcrypto:" URIs: fetches them over HTTP, as stored (no decryption).
package com.leo.imageloader;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

class CryptoImageDownloader extends BaseImageDownloader {
    private static final String SCHEME = "networkcrypto";

    CryptoImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri.startsWith(SCHEME + ":")) {
            return getStreamFromNetwork("http" + imageUri.substring(SCHEME.length()), extra);
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
