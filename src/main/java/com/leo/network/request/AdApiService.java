/*
 * Fetches two ad configuration replies, each from a full URL the caller passes through @Url,
 * decoded into ADConfig or NotificationADConfig.
 */
package com.leo.network.request;

import rx.Observable;

import com.leo.network.model.ADConfig;
import com.leo.network.model.NotificationADConfig;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface AdApiService {

    @GET
    Observable<ADConfig> getADConfig(@Url String url);

    @GET
    Observable<NotificationADConfig> getNotificationADConfig(@Url String url);
}
