/*
 * Carries the issue text of a base report, nested under data.
 */
package com.leo.network.model;

public class POSTReportBaseDataBean {
    public String issue;
}
