package com.leo.privacyshare;

import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;

import java.util.List;

/**
 * The lists of bases the app keeps in memory (BaseManager's own and joined bases), seen as one
 * cache: a base that is gone leaves both.
 */
public enum BaseListCache {
    Instance;

    public void removeBase(String baseId) {
        BaseManager manager = BaseManager.getInstance();
        List<MyBaseBean> myBases = manager.getMyBases();
        for (int i = myBases.size() - 1; i >= 0; i--) {
            if (baseId.equals(myBases.get(i).getId())) {
                manager.removeMyBase(i);
            }
        }
        List<MyBaseBean> sharedBases = manager.getSharedBases();
        for (int i = sharedBases.size() - 1; i >= 0; i--) {
            if (baseId.equals(sharedBases.get(i).getId())) {
                manager.removeSharedBase(i);
            }
        }
    }
}
