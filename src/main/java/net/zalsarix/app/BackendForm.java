/*
 * Sends a URL-encoded form through Backend's shared call path. Each multimap entry becomes one
 * field, so a repeated key is sent once per value, in the multimap's entry order.
 */
package net.zalsarix.app;

import android.content.Context;

import com.google.common.collect.Multimap;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Posts the form's fields. A key may repeat, such as the file key once per uploaded photo.
 */
public class BackendForm extends Backend {

    public BackendForm(Context context) {
        super(context);
    }

    public Call call(String url, String method, Multimap<String, String> params, BackendCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entries()) {
            body.add(param.getKey(), param.getValue());
        }

        return call(new Request.Builder().url(url).method(method, body.build()).build(), callback);
    }

    @Override
    protected Object analyzeResponse(JSONObject response) {
        // The success JSON is handed to onResponse unchanged, so callers read its fields
        // themselves.
        return response;
    }
}
