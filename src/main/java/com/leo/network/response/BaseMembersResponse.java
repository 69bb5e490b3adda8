/*
 * Reply holding a base's member list together with that base's info.
 */
package com.leo.network.response;

import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;

import java.util.List;

public class BaseMembersResponse {
    public List<BaseMemberBean> list;
    public JSONMyBaseBean info;
}
