package app.api;

import app.model.BmLoginResponse;
import app.model.CheckResponse;
import app.model.LoginResponse;
import app.model.PushResponse;

import e5.m_2;

import h5.c_2;
import h5.e_2;
import h5.f_2;
import h5.o_2;

import t4.c0_2;

import z3.g_2;

/**
 * Each method below maps to one server page named in its path string.
 */
public interface ApiService {

    @e_2
    @o_2("a/check.jsp")
    g_2<CheckResponse> checkAccount(
            @c_2("ua") String uuid
    );

    /**
     * Unlike the other paths, this one begins with "/" and has no "a/" prefix.
     */
    @f_2("/time.jsp")
    g_2<m_2<c0_2>> getServerTime();


    //login
    @e_2
    @o_2("a/login.jsp")
    g_2<LoginResponse> login(
            @c_2("AccountNo") String accountNo,
            @c_2("passwd") String passwd,
            @c_2("ua") String uuid,
            @c_2("lang") String lang,
            @c_2("theme") String theme,
            @c_2("layout") String layout,
            @c_2("typeID") int typeID,
            @c_2("bio") boolean isBio,
            @c_2("pns") String pns
    );

    /**
     * Sends the same account fields as login, minus typeID, bio and pns.
     */
    @e_2
    @o_2("a/bmpwa.jsp")
    g_2<LoginResponse> bmPwaLogin(
            @c_2("AccountNo") String accountNo,
            @c_2("passwd") String passwd,
            @c_2("ua") String uuid,
            @c_2("lang") String lang,
            @c_2("theme") String theme,
            @c_2("layout") String layout
    );

    /**
     * Authenticates with an access token instead of account number and password, and returns
     * BmLoginResponse rather than LoginResponse.
     */
    @e_2
    @o_2("a/bmlogin.jsp")
    g_2<BmLoginResponse> bmLogin(
            @c_2("access") String accessToken,
            @c_2("ua") String uuid,
            @c_2("lang") String lang,
            @c_2("theme") String theme,
            @c_2("layout") String layout,
            @c_2("pns") String pns
    );
    //push

    @e_2()
    @o_2("pns/sub.jsp")
    g_2<PushResponse> subscribe(
            @c_2("auth_key") String auth_key,
            @c_2("topics") String topics,
            @c_2("os") String os,
            @c_2("appVer") String appVer
    );

    /**
     * Takes the same four fields as subscribe and posts them to pns/unsub.jsp instead.
     */
    @e_2()
    @o_2("pns/unsub.jsp")
    g_2<PushResponse> unsubscribe(
            @c_2("auth_key") String auth_key,
            @c_2("topics") String topics,
            @c_2("os") String os,
            @c_2("appVer") String appVer
    );

}
