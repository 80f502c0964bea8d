/*
 * Static helpers that block the calling thread on a JSON POST and read the answer's body as text.
 */
package com.dralatec.highway.network;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts JSON to the Highway services and reads their answers.
 */
public class HighwayHttpClient {

    /**
     * Posts the JSON as a UTF-8 body. Throws IOException when nothing came back.
     */
    public static HttpResponse post(JSONObject json, String url) throws IOException {
        HttpPost request = new HttpPost(url);
        // The body is the JSON's compact text with content type application/json in UTF-8.
        request.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
        // A new DefaultHttpClient is made on every call, so posts share no connections; the call
        // blocks until a response arrives or an IOException is thrown.
        return new DefaultHttpClient().execute(request);
    }

    public static String readBody(HttpResponse response) throws IOException {
        // Reads the whole entity; UTF-8 is used only when the response names no charset.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
