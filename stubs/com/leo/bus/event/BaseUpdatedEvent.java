// Stand-in for the maker's event bus event BaseUpdatedEvent (com.leo.bus.event): the base as saved.
package com.leo.bus.event;

import com.leo.privacyshare.base.MyBaseBean;

public class BaseUpdatedEvent {
    public MyBaseBean base;
}
