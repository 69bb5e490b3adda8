/*
 * Decodes the reply of AdApiService.getNotificationADConfig into a single long; if the key is
 * missing, the interval stays 0.
 */
package com.leo.network.model;

import com.google.gson.annotations.SerializedName;

public class NotificationADConfig {
    @SerializedName(value ="xbase_inform_ad_interval")
    private long adInterval;

    public long getAdInterval() {
        return adInterval;
    }

    public void setAdInterval(long adInterval) {
        this.adInterval = adInterval;
    }
}
