/*
 * Declares GET-only base and square lookups; four of its five methods go to /bases/show and differ
 * only in which queries they send and which type the OkJson reply decodes into.
 */
package com.leo.network.request;

import rx.Observable;

import com.leo.network.OkJson;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.base.BaseShowInfo;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;

/**
 * FileName: XBaseApiService
 */
public interface XBaseApiService {

    /**
     * Here detail is a primitive int, so it is always sent; p carries an extra string from the
     * caller and is left out when null.
     */
    @GET("/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailData(@HeaderMap Map<String, String> headers,
                                                           @Query("id") String baseCode,
                                                           @Query("detail") int detail,
                                                           @Query("p") String param);

    @GET("/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailData(@HeaderMap Map<String, String> headers,
                                                           @Query("id") String baseCode,
                                                           @Query("visit") String visit);

    @GET("/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailByCode(@HeaderMap Map<String, String> headers,
                                                             @Query("code") String baseCode);

    /**
     * Unlike the TestApiService version, this square request sends no page or size.
     */
    @GET("/squares/show")
    Observable<OkJson<SquareDataResponse>> getSquares(@HeaderMap Map<String, String> headers,
                                                @Query("country") String country);

    /**
     * Paged variant decoded as BaseShowInfo rather than BaseDetailDataResponse. page and page_size
     * are always sent, while visit is a boxed Integer, so a null visit is left out, as is a null
     * detail.
     */
    @GET("/bases/show")
    Observable<OkJson<BaseShowInfo>> getBaseDetailByPage(@HeaderMap Map<String, String> headers,
                                                   @Query("id") String baseCode,
                                                   @Query("detail") String detail,
                                                   @Query("page") int page,
                                                   @Query("page_size") int pageSize,
                                                   @Query("visit") Integer visit);

}
