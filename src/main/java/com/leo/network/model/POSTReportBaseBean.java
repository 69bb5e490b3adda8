/*
 * Pairs a base id with the report data naming its issue.
 */
package com.leo.network.model;

public class POSTReportBaseBean {
    public String bid;
    public POSTReportBaseDataBean data;
}
