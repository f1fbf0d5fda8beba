/*
 * Keeps the state the activities share in static fields. onCreate fills the token and registers
 * the WeChat API, and the static getters and setters serve them from then on.
 */
package com.fenrebex.pigearn;

import android.app.Application;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * Holds what every screen shares: the install's token sent to the backend, the WeChat binding
 * state read by getInfo, and the WeChat API registered once at start.
 */
public class BaseApplication extends Application {
    /**
     * Set in onCreate, so it is null until the application object has been created.
     */
    private static BaseApplication instance;
    /**
     * Identifies this install to the backend: a random UUID made on first start and kept in
     * SharedPreferences.
     */
    private static String token;
    /**
     * The binding fields start as false and null in every process and are never saved here. Only
     * their setters change them.
     */
    private static boolean isBind;
    private static String wxName, wxFaceUrl;
    private static IWXAPI iwxapi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
        token = sp.getString("token", null);
        // Only the first start finds no stored token. The new UUID is written with apply(), so
        // later starts read back the same one.
        if (token == null) {
            token = UUID.randomUUID().toString();
            sp.edit().putString("token", token).apply();
        }
        // getIwxapi returns null until this has run, so WeChat calls need onCreate to have
        // finished first.
        iwxapi = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, true);
        iwxapi.registerApp(Constant.WX_APP_ID);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static String getToken() {
        return token;
    }

    public static boolean isIsBind() {
        return isBind;
    }

    public static void setIsBind(boolean isBind) {
        BaseApplication.isBind = isBind;
    }

    public static String getWxName() {
        return wxName;
    }

    public static void setWxName(String wxName) {
        BaseApplication.wxName = wxName;
    }

    public static String getWxFaceUrl() {
        return wxFaceUrl;
    }

    public static void setWxFaceUrl(String wxFaceUrl) {
        BaseApplication.wxFaceUrl = wxFaceUrl;
    }

    public static IWXAPI getIwxapi() {
        return iwxapi;
    }
}
