package com.leo.network.request;

import retrofit2.Call;

import com.leo.network.model.ADConfig;
import com.leo.network.model.NotificationADConfig;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface AdApiService {

    @GET
    Call<ADConfig> getADConfig(@Url String url);

    @GET
    Call<NotificationADConfig> getNotificationADConfig(@Url String url);
}
