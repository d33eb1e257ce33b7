/*
 * Declares the Retrofit endpoints the app calls: an account check, server time, three login
 * variants and push topic subscription. Each call returns an RxJava Observable that performs the
 * request when subscribed. Every POST sends its arguments as URL-encoded form fields named by the
 * @Field values, with int and boolean arguments sent in their string form.
 */
package app.api;

import app.model.BmLoginResponse;
import app.model.CheckResponse;
import app.model.LoginResponse;
import app.model.PushResponse;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

import io.reactivex.Observable;

public interface ApiService {

    @FormUrlEncoded
    @POST("a/check.jsp")
    Observable<CheckResponse> checkAccount(
            @Field("ua") String uuid
    );

    /**
     * The leading slash resolves this path from the host root rather than from the base URL's
     * path. Wrapping the body in Response exposes the HTTP status and headers along with the raw,
     * unconverted body.
     */
    @GET("/time.jsp")
    Observable<Response<ResponseBody>> getServerTime();


    //login
    @FormUrlEncoded
    @POST("a/login.jsp")
    Observable<LoginResponse> login(
            @Field("AccountNo") String accountNo,
            @Field("passwd") String passwd,
            @Field("ua") String uuid,
            @Field("lang") String lang,
            @Field("theme") String theme,
            @Field("layout") String layout,
            @Field("typeID") int typeID,
            @Field("bio") boolean isBio,
            @Field("pns") String pns
    );

    @FormUrlEncoded
    @POST("a/bmpwa.jsp")
    Observable<LoginResponse> bmPwaLogin(
            @Field("AccountNo") String accountNo,
            @Field("passwd") String passwd,
            @Field("ua") String uuid,
            @Field("lang") String lang,
            @Field("theme") String theme,
            @Field("layout") String layout
    );

    /**
     * Unlike the password logins, this one authenticates with an access token, and its reply is
     * parsed into BmLoginResponse.
     */
    @FormUrlEncoded
    @POST("a/bmlogin.jsp")
    Observable<BmLoginResponse> bmLogin(
            @Field("access") String accessToken,
            @Field("ua") String uuid,
            @Field("lang") String lang,
            @Field("theme") String theme,
            @Field("layout") String layout,
            @Field("pns") String pns
    );
    //push

    @FormUrlEncoded
    @POST("pns/sub.jsp")
    Observable<PushResponse> subscribe(
            @Field("auth_key") String auth_key,
            @Field("topics") String topics,
            @Field("os") String os,
            @Field("appVer") String appVer
    );

    @FormUrlEncoded
    @POST("pns/unsub.jsp")
    Observable<PushResponse> unsubscribe(
            @Field("auth_key") String auth_key,
            @Field("topics") String topics,
            @Field("os") String os,
            @Field("appVer") String appVer
    );

}
