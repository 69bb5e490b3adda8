package com.leo.network.model;

/**
 * A base as the server sends it; MyBaseBean copies it field by field.
 */
public class JSONMyBaseBean {
    public String id;
    public String name;
    public String desc;
    public int nFiles;
    public int nUsers;
    public String owner;
    public int nVisitors;
    public String thumb;
    public String ownerId;
    public int authRole;
    public boolean authUpload;
    public boolean authPublic;
    public int mode;
    public String code;
    public int baseType;
    public int needShare;
    public String nickName;
    public String avatar;
    public int star;
}
