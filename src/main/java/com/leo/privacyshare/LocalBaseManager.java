package com.leo.privacyshare;

import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.database.LocalBaseDao;

import java.util.ArrayList;
import java.util.Iterator;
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

    /** Forgets a base the user has quit, here and in the joined-bases table. */
    public synchronized void removeBase(String baseId) {
        for (Iterator<MyBaseBean> it = localBases.iterator(); it.hasNext(); ) {
            if (baseId.equals(it.next().getId())) {
                it.remove();
            }
        }
        LocalBaseDao.Instance.delete(baseId);
    }
}
