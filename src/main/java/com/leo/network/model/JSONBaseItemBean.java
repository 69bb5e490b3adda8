/*
 * Carries one item in public fields with no key annotations, so JSON keys must match the field
 * names exactly, including video_length; wh is a list of integers.
 */
package com.leo.network.model;

import java.util.List;

public class JSONBaseItemBean {

    public String id;
    public String ownerId;
    public String owner;
    public String hash;
    public String file;
    public String thumb;
    public String name;
    public int type;
    public boolean liked;
    public int nLike;
    public int nShare;
    public int nSave;
    public int nView;
    public List<Integer> wh;
    public String desc;
    public long tsUpload;
    public long length;
    public long video_length;

    public String avatar;
}
