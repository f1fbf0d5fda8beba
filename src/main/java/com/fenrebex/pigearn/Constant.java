/*
 * Builds every backend address by joining one base URL to a fixed path. Each value is fixed when
 * the class is first loaded.
 */
package com.fenrebex.pigearn;

/**
 * Backend addresses. All stand on one base URL, the system property pigearn.server.
 */
public class Constant {
    /**
     * The property is read only once, when Constant is first loaded, so it must be set before
     * that. AppTest sets it in a static initializer for this reason. The paths below have no
     * leading slash, so the base needs a trailing one.
     */
    public static final String BASE_URL = System.getProperty("pigearn.server", "http://www.app.example/");
    /**
     * Placeholder: the app id given by the WeChat open platform.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final String GET_INFO_URL = BASE_URL + "user/info";
    public static final String GET_TIMES_URL = BASE_URL + "user/times";
    public static final String ADD_TIMES_URL = BASE_URL + "user/addTimes";
    public static final String GET_CLAIM_URL = BASE_URL + "user/claim";
    public static final String GET_NOTICE_URL = BASE_URL + "notice";
    public static final String GET_RANK_LIST_URL = BASE_URL + "rank/list";
    public static final String SIGN_URL = BASE_URL + "sign";
    public static final String SIGN_INFO_URL = BASE_URL + "sign/info";
    public static final String WITH_DRAW_OPTION_URL = BASE_URL + "withdraw/options";
    public static final String WITH_DRAW_TOWX_URL = BASE_URL + "withdraw/toWx";
    public static final String WITH_DRAW_HISTORY_URL = BASE_URL + "withdraw/history";
    public static final String BIND_WX_URL = BASE_URL + "wx/bind";
}
