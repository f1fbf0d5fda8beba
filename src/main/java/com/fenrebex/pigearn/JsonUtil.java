/*
 * Wraps a JSONObject's text as a JSON request body for AsyncHttpClient posts, such as the WeChat
 * bind request.
 */
package com.fenrebex.pigearn;

import org.json.JSONObject;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

public class JsonUtil {
    /**
     * The JSON text as a request body. The entity carries the content type, so callers post it
     * with a null one.
     */
    public static HttpEntity Json2Entity(JSONObject object) {
        return new StringEntity(object.toString(), ContentType.APPLICATION_JSON);
    }
}
