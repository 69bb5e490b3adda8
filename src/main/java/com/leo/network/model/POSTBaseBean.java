/*
 * A new base's fields, wrapped under data by POSTBaseBeanWrap.
 */
package com.leo.network.model;

public class POSTBaseBean {
    public String name;
    public String desc;
    public boolean authUpload;
    public boolean authPublic;
}
