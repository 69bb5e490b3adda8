/*
 * Declares the account endpoints for sign-in, sign-up, token generation, country and profile
 * updates. Each method sets a Content-Type: application/json header through @Headers, on top of
 * the caller's header map, and returns an OkJson envelope in an RxJava 1 Observable.
 */
package com.leo.network.request;

import rx.Observable;

import com.leo.network.OkJson;
import com.leo.network.param.LoginParam;
import com.leo.network.param.RegisterParam;
import com.leo.network.param.ThirdLoginParam;
import com.leo.network.param.UpdateUserInfoParam;
import com.leo.network.response.GetFirebaseSessionResponse;
import com.leo.privacyshare.account.protocol.AccountBean;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * FileName: XBaseAccountApiService
 */
public interface XBaseAccountApiService {



    /**
     * Both useLogin overloads post to sign_in; the compiler picks one by the static type of the
     * body, ThirdLoginParam or LoginParam.
     */
    @Headers("Content-Type: application/json")
    @POST("/account/sign_in")
    Observable<OkJson<AccountBean>> useLogin(@HeaderMap Map<String, String> headers,
                                   @Body ThirdLoginParam thirdLoginParam);

    @Headers("Content-Type: application/json")
    @POST("/account/sign_in")
    Observable<OkJson<AccountBean>> useLogin(@HeaderMap Map<String, String> headers,
                                       @Body LoginParam loginParam);

    @Headers("Content-Type: application/json")
    @POST("/account/sign_up")
    Observable<OkJson<AccountBean>> userRegister(@HeaderMap Map<String, String> headers,
                                      @Body RegisterParam registerParam);
    /**
     * Posts with no body, so Retrofit sends an empty one; the reply decodes as
     * GetFirebaseSessionResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("/account/gen_jwt")
    Observable<OkJson<GetFirebaseSessionResponse>> getFirebaseSession(@HeaderMap Map<String, String> headers);


    /**
     * This is a GET: the country travels as a query, so the JSON Content-Type header has no body
     * to describe.
     */
    @Headers("Content-Type: application/json")
    @GET("/account/country")
    Observable<OkJson<String>> setCountry(@HeaderMap Map<String, String> headers,
                                    @Query("country") String country);

    @Headers("Content-Type: application/json")
    @POST("/account/user_info")
    Observable<OkJson<AccountBean>> userUpdataInfo(@HeaderMap Map<String, String> headers,
                                                @Body UpdateUserInfoParam updateUserInfoParam);


}
