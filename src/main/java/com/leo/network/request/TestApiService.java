/*
 * Declares the Retrofit endpoints for bases, squares, files, members and messages; each call
 * returns an RxJava 1 Observable that wraps an OkJson envelope around the typed payload. Every
 * method takes a header map, and Retrofit adds each entry as a request header, so callers build
 * the shared headers once and pass them on each call. Paths start with a slash, so they resolve
 * against the root of the base URL's host, while searchNextBases takes a whole URL instead. The
 * Observable is cold: no request goes out until it is subscribed, and each subscription sends a
 * fresh one.
 */
package com.leo.network.request;

import rx.Observable;

import com.leo.network.OkJson;
import com.leo.network.model.JSONMyBaseBean;
import com.leo.network.model.RecommendBean;
import com.leo.network.param.AddFileViewParam;
import com.leo.network.param.DeleteMessageParam;
import com.leo.network.param.DeleteResourceParam;
import com.leo.network.param.LikeParam;
import com.leo.network.param.RegisterTokenParam;
import com.leo.network.param.ReportParam;
import com.leo.network.param.SaveParam;
import com.leo.network.param.SendMessageParam;
import com.leo.network.param.ShareFileParam;
import com.leo.network.param.UpdateFileParam;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.network.response.BaseMembersResponse;
import com.leo.network.response.MemberBasesResponse;
import com.leo.network.response.MessageIndexResponse;
import com.leo.network.response.MyBaseDataResponse;
import com.leo.network.response.SearchResponse;
import com.leo.network.response.SquareDataResponse;
import com.leo.privacyshare.base.BaseResourceModel;

import java.util.Map;

import okhttp3.MultipartBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface TestApiService {

    /**
     * One POST method serves several base operations: Retrofit URL-encodes the operation string
     * and puts it in place of {operation} in the path, and the caller picks the body object for
     * that operation.
     */
    @POST("/bases/{operation}")
    Observable<OkJson<JSONMyBaseBean>> getBaseOperation(@HeaderMap Map<String, String> headers,
                                                  @Path(value = "operation") String operation,
                                                  @Body Object body);

    /**
     * Paged square listing; page and size are primitive ints, so they are always sent, even when
     * they are 0.
     */
    @GET("/squares/show")
    Observable<OkJson<SquareDataResponse>> getSquares(@HeaderMap Map<String, String> headers,
                                                @Query("country") String country,
                                                @Query("page") int page,
                                                @Query("size") int size);

    /**
     * Two overloads share /bases/index; Java picks one by argument types, and each sends only its
     * own queries, here just private as an int.
     */
    @GET("/bases/index")
    Observable<OkJson<MyBaseDataResponse>> getMyBaseList(@HeaderMap Map<String, String> headers,
                                                   @Query("private") int isPrivate);

    @GET("/bases/index")
    Observable<OkJson<MyBaseDataResponse>> getMyBaseList(@HeaderMap Map<String, String> headers,
                                                   @Query("category") String category,
                                                   @Query("page") int page);

    /**
     * A null visit is left out of the query string, since Retrofit skips null query values.
     */
    @GET("/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailData(@HeaderMap Map<String, String> headers,
                                                           @Query("id") String baseCode,
                                                           @Query("visit") String visit);

    /**
     * Looks up a base by its code instead of its id; both calls go to /bases/show and differ only
     * in the query name.
     */
    @GET("/bases/show")
    Observable<OkJson<BaseDetailDataResponse>> getBaseDetailByCode(@HeaderMap Map<String, String> headers,
                                                             @Query("code") String baseCode);

    /**
     * Lists the members of one base, chosen by its id in the "bid" query.
     */
    @GET("/members/index")
    Observable<OkJson<BaseMembersResponse>> getBaseMemberList(@HeaderMap Map<String, String> headers,
                                                        @Query("bid") String baseId);


    /**
     * The file actions that follow post a param object as the body and get back an OkJson holding
     * a plain string.
     */
    @POST("/files/save")
    Observable<OkJson<String>> saveFile(@HeaderMap Map<String, String> headers,
                                  @Body SaveParam saveParam);

    @POST("/files/report")
    Observable<OkJson<String>> uploadReport(@HeaderMap Map<String, String> headers,
                                      @Body ReportParam reportParam);

    @POST("/files/like")
    Observable<OkJson<String>> likeFile(@HeaderMap Map<String, String> headers,
                                  @Body LikeParam likeParam);

    @POST("/files/share")
    Observable<OkJson<String>> shareFile(@HeaderMap Map<String, String> headers,
                                   @Body ShareFileParam shareFileParam);

    @GET("/files/show")
    Observable<OkJson<BaseResourceModel>> getFile(@HeaderMap Map<String, String> headers,
                                            @Query("id") String fid);

    /**
     * Lists the bases of one member, named in the "uid" query.
     */
    @GET("/members/show")
    Observable<OkJson<MemberBasesResponse>> getMemberBaseList(@HeaderMap Map<String, String> headers,
                                                        @Query("uid") String ownerId);

    /**
     * lastesttime is a boxed Long, so a caller can pass null to leave it out; basetype is a
     * primitive and is always sent.
     */
    @GET("/bases/recommend")
    Observable<OkJson<RecommendBean>> getRecommend(@HeaderMap Map<String, String> headers,
                                             @Query("ownerid") String ownerid,
                                             @Query("lastesttime") Long lastesttime,
                                             @Query("basetype") int basetype);

    /**
     * Keyword search with explicit paging; searchNextBases takes a ready-made URL instead.
     */
    @GET("/bases/search")
    Observable<OkJson<SearchResponse>> searchBases(@HeaderMap Map<String, String> headers,
                                             @Query("kw") String keyword,
                                             @Query("page") int startPage,
                                             @Query("size") int pageSize);

    @GET
    Observable<OkJson<SearchResponse>> searchNextBases(@HeaderMap Map<String, String> headers,
                                                 @Url String nextUrl);

    /**
     * Sends a string map plus a file id, wrapped in UpdateFileParam.
     */
    @POST("/files/update")
    Observable<OkJson<String>> updateFile(@HeaderMap Map<String, String> headers,
                                    @Body UpdateFileParam updateFileParam);

    /**
     * One file into a base, with its description, type (1 video, 2 picture, 3 GIF) and video length
     * in ms; the reply holds the new file's id. The headers must leave out Content-Type, which the
     * multipart body sets with its boundary.
     */
    @Multipart
    @POST("/files/upload")
    Observable<OkJson<String>> uploadFile(@HeaderMap Map<String, String> headers,
                                    @Part("bid") String baseId,
                                    @Part("desc") String desc,
                                    @Part("type") int type,
                                    @Part("video_length") long videoLength,
                                    @Part MultipartBody.Part file);

    /**
     * Posts a list of file ids in one body, so several ids go in a single request.
     */
    @POST("/files/addfileviews")
    Observable<OkJson<String>> addFileViews(@HeaderMap Map<String, String> headers,
                                      @Body AddFileViewParam addFileViewParam);

    /**
     * Deleting uses POST with a DeleteResourceParam body rather than HTTP DELETE.
     */
    @POST("/files/delete")
    Observable<OkJson<String>> deleteFile(@HeaderMap Map<String, String> headers,
                                    @Body DeleteResourceParam deleteResourceParam);

    @POST("/messages/register")
    Observable<OkJson<String>> registerToken(@HeaderMap Map<String, String> headers,
                                       @Body RegisterTokenParam registerTokenParam);

    @POST("/messages/new")
    Observable<OkJson<String>> sendMessage(@HeaderMap Map<String, String> headers,
                                     @Body SendMessageParam sendMessageParam);

    @POST("/messages/delete")
    Observable<OkJson<String>> deleteMessage(@HeaderMap Map<String, String> headers,
                                       @Body DeleteMessageParam deleteMessageParam);

    @POST("/messages/index")
    Observable<OkJson<MessageIndexResponse>> getMessageList(@HeaderMap Map<String, String> headers);


}
