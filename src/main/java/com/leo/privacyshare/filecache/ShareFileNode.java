/*
 * Describes a shared file for serialized storage: name, path, length, remark, modification time
 * and a list of ShareItem children. The modification time has no setter of its own, so
 * getModifiedDate returns null until setPath has been called.
 */
package com.leo.privacyshare.filecache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ShareFileNode implements Serializable {
    private String name;
    private Date modifiedDate;
    private String path;
    private long length;
    private List<ShareItem> children=new ArrayList<ShareItem>();//需要序列化存储
    private String remark;


    public final void setLength(long length) {
        this.length = length;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
        // modification time is read from the file on disk
        File file = new File(this.path);
        // File.lastModified returns 0 for a missing or unreadable file, which gives a date at the
        // epoch rather than null.
        this.modifiedDate = new Date(file.lastModified());
    }

    public final Date getModifiedDate() {
        return this.modifiedDate;
    }

    /**
     * Returns the live list, so changes made by a caller alter this node and its child count.
     */
    public final List<ShareItem> getChildren() {
        return this.children;
    }

    public final int getChildCount() {
        return this.children.size();
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }



}
