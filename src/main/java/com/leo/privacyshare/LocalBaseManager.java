package com.leo.privacyshare;

import com.leo.privacyshare.base.MyBaseBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The bases the signed-in user has joined.
 */
public enum LocalBaseManager {
    Instance;

    private final List<MyBaseBean> localBases = new ArrayList<>();

    public synchronized void reset() {
        localBases.clear();
    }
}
