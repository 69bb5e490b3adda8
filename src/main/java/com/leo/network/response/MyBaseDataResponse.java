/*
 * Reply holding a list of bases in the server's JSON form.
 */
package com.leo.network.response;

import com.leo.network.model.JSONMyBaseBean;

import java.util.List;

public class MyBaseDataResponse {
    public List<JSONMyBaseBean> list;
}
