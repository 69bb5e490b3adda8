/*
 * Pairs a base id with the changed fields of its update.
 */
package com.leo.network.model;

public class POSTUpdateBaseBean {
    public String bid;
    public POSTUpdateBaseDataBean data;
}
