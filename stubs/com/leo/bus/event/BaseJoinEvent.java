// Stand-in for the maker's event bus event BaseJoinEvent (com.leo.bus.event): the owner and type of the joined base,
// which no subscriber here reads.
package com.leo.bus.event;

public class BaseJoinEvent {
    public void setOwnerId(String ownerId) {
    }

    public void setNickName(String nickName) {
    }

    public void setAvatar(String avatar) {
    }

    public void setBaseType(int baseType) {
    }
}
