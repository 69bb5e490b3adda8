// Stand-in for the maker's event bus event BaseJoinEvent (com.leo.bus.event): the owner and type of the joined base.
package com.leo.bus.event;

public class BaseJoinEvent {
    private String ownerId;
    private String nickName;
    private String avatar;
    private int baseType;

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBaseType(int baseType) {
        this.baseType = baseType;
    }
}
