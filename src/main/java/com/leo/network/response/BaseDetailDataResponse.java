/*
 * Reply holding a base's info, a list of its items and a next value.
 */
package com.leo.network.response;

import com.leo.network.model.JSONBaseItemBean;
import com.leo.network.model.JSONMyBaseBean;

import java.util.List;

public class BaseDetailDataResponse {
    public JSONMyBaseBean info;
    public List<JSONBaseItemBean> list;
    public String next;
}
