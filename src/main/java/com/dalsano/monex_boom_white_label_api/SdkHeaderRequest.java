package com.dalsano.monex_boom_white_label_api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import y0.p_2;

import z0.i_2;

/**
 * This class extends i_2 and customizes it by inserting additional headers
 */
class SdkHeaderRequest extends i_2 {
    public SdkHeaderRequest(int method,
                            String url,
                            JSONObject jsonRequest,
                            p_2.b_2<JSONObject> listener,
                            p_2.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> m() {
        Map<String, String> params = new HashMap<>();

        params.put("MB_SDK_VERSION", TradingSdk.getVersion());
        params.put("MB_SDK_VERSION_HASH", TradingSdk.getVersionHash());
        params.put("MB_SDK_PLATFORM", "android");

        return params;
    }
}
