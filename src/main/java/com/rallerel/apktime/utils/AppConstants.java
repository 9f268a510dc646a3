package com.rallerel.apktime.utils;

import java.util.HashMap;

public class AppConstants {

    /**
     * The store's base URL; the system property apktime.base_url points it elsewhere, such as at
     * this machine.
     */
    private static final String BASE_URL = System.getProperty("apktime.base_url", "https://tv.media-portal.example/panel/test/appstore/");

    /**
     * Resolves to BASE_URL followed by "logo.png", so changing BASE_URL moves this URL too.
     */
    public static final String WEBVIEW_URL = BASE_URL + "logo.png";

    public static final String APK_TIME_URL =  BASE_URL + "api/store.php";
    public static final String APK_UPDATE_URL =  BASE_URL + "api/update.php";

    public static final String OPEN_AD_URL = "media-portal.example";

    /**
     * Shared mutable static map keyed by string to a Long download id; callers on different
     * threads must synchronize access themselves, as HashMap is not thread-safe.
     */
    public static HashMap<String, Long> downloadID = new HashMap<>();
}
