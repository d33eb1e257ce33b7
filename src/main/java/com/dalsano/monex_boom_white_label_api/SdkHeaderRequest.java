/*
 * Sends a Volley JSON request whose headers identify the SDK: the version and version hash from
 * TradingSdk, plus a fixed platform value.
 */
package com.dalsano.monex_boom_white_label_api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Response;

import com.android.volley.toolbox.JsonObjectRequest;

/**
 * This class extends JsonObjectRequest and customizes it by inserting additional headers
 */
class SdkHeaderRequest extends JsonObjectRequest {
    public SdkHeaderRequest(int method,
                            String url,
                            JSONObject jsonRequest,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call and nothing from the superclass headers is merged in, so
        // these three entries are the whole header set.
        Map<String, String> params = new HashMap<>();

        params.put("MB_SDK_VERSION", TradingSdk.getVersion());
        params.put("MB_SDK_VERSION_HASH", TradingSdk.getVersionHash());
        params.put("MB_SDK_PLATFORM", "android");

        return params;
    }
}
