/*
 * Plain member record with public fields; name starts as an empty string rather than null, and
 * instances are Java-serializable.
 */
package com.leo.network.model;

import java.io.Serializable;

public class BaseMemberBean implements Serializable {

    public String uid;
    public String name = "";
    public String avatar;
    public String country;
    public int gender;
    public String birthday;
    public int nSave;

}
