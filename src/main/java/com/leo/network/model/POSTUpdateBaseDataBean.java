package com.leo.network.model;

/**
 * Boxed, so that a field left unset is left out of the update.
 */
public class POSTUpdateBaseDataBean {
    public String name;
    public String desc;
    public Boolean authUpload;
    public Boolean authPublic;
    public Boolean isPrivate;
}
