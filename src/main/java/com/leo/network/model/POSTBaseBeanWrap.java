package com.leo.network.model;

/**
 * The body of /bases/new: the new base under "data".
 */
public class POSTBaseBeanWrap {
    public POSTBaseBean data;

    public POSTBaseBeanWrap(POSTBaseBean data) {
        this.data = data;
    }
}
