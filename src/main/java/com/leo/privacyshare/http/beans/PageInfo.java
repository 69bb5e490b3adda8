package com.leo.privacyshare.http.beans;

/**
 * The paging part of a /bases/show reply; nothing reads its members.
 */
public class PageInfo {
}
