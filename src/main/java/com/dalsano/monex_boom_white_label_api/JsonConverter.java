/*
 * Turns org.json trees into plain Java collections: arrays become ArrayList and objects become
 * HashMap. The two methods call each other for nested values, so no org.json container remains in
 * the result. A single shared instance holds no state.
 */
package com.dalsano.monex_boom_white_label_api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonConverter {
    private static JsonConverter instance;

    static synchronized JsonConverter getInstance() {
        if (instance == null) {
            instance = new JsonConverter();
        }

        return instance;
    }

    ArrayList toList(JSONArray array) {
        if (array == null) {
            return null;
        }

        ArrayList list = new ArrayList();

        for (int i = 0; i < array.length(); i++) {
            // Values other than arrays and objects, such as strings, numbers, booleans and the
            // library's null sentinel, are stored unchanged.
            Object e = array.opt(i);

            if (e instanceof JSONArray) {
                e = toList((JSONArray) e);
            } else if (e instanceof JSONObject) {
                e = toMap((JSONObject) e);
            }

            list.add(e);
        }

        return list;
    }

    HashMap toMap(JSONObject jsonObject) {
        // A null object gives null rather than an empty map; this is how a message without a
        // "data" field ends up with null event data.
        if (jsonObject == null) {
            return null;
        }

        HashMap map = new HashMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.opt(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }

            map.put(key, value);
        }

        return map;
    }
}
