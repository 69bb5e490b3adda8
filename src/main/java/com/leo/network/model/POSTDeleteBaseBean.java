package com.leo.network.model;

/**
 * The body of /bases/delete, /bases/quit and /bases/join (where bid carries the code).
 */
public class POSTDeleteBaseBean {
    public String bid;
}
