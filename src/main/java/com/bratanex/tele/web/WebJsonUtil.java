/*
 * Converts JSON text into the web model classes or into raw lists and maps, creating a new Gson
 * for each call.
 */
package com.bratanex.tele.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class WebJsonUtil {
    public static PstnModel jsonToJavaBean(String jsonStr) {
        Gson gson = new Gson();
        PstnModel userBean = gson.fromJson(jsonStr, PstnModel.class);
        return userBean;
    }

    /**
     * With the raw List and Map types, Gson fills nested objects as maps and numbers as Double.
     * Null or empty input returns null.
     */
    public static List jsonToJavaList(String jsonStr) {
        Gson gson = new Gson();
        List pList = gson.fromJson(jsonStr, new TypeToken<List>() {
        }.getType());
        return pList;
    }

    public static HarasModel jsonToJavaModel(String jsonStr) {
        Gson gson = new Gson();
        HarasModel harasModel = gson.fromJson(jsonStr, HarasModel.class);
        return harasModel;
    }

    public static Map jsonToMap(String jsonStr) {
        Gson gson = new Gson();
        Map map = gson.fromJson(jsonStr, new TypeToken<Map>() {
        }.getType());
        return map;
    }

}
