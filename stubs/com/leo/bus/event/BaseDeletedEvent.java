// Stand-in for the maker's event bus event BaseDeletedEvent (com.leo.bus.event): the id of the deleted base.
package com.leo.bus.event;

public class BaseDeletedEvent {
    private String id;

    public BaseDeletedEvent() {
    }

    public BaseDeletedEvent(String id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBaseId() {
        return id;
    }
}
