/*
 * Wraps an HTTP call: it logs the request, appends an optional query string to the URL, and queues
 * an HttpRequestTask on an executor kept in the shared HttpClientHolder. A CallbackDispatcher
 * adapts the outcome for the caller's ResponseCallback, turning a JSON body into onSuccess and
 * anything else into onFailure.
 */
package com.brarinex.connectsdk;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

class HttpPoster {

    /**
     * Despite its name, this sends a POST with empty parameters.
     */
    public final void get(final String url, final ResponseCallback callback) {
        post(url, new HashMap<String, String>(), callback);
    }

    public void post(final String url, final HashMap<String, String> params, final ResponseCallback callback) {
        // params must be non-null, because toString runs before any request is queued.
        Logger.info(String.format("HTTP request: URL:[%s], HTTP method: [%s], params: [%s]", url, "POST", params.toString()));

        String reqUrl = url;
        try {
            // Subclasses may supply a query, but this base returns an empty string, so the URL is
            // used unchanged. With a query of b=2, path?a=1 becomes path?a=1&b=2 and path becomes
            // path?b=2.
            String query = getQueryString();

            if (!StringUtils.isEmpty(query)) {
                boolean containsQueryParams = Uri.parse(url).getQueryParameterNames().size() > 0;
                reqUrl = url + (containsQueryParams ? "&" : "?") + query;
            }
            
        } catch (UnsupportedEncodingException e) {
            Logger.logException();
        }

        HttpClientHolder holder = HttpClientHolder.getInstance();
        CallbackDispatcher dispatcher = new CallbackDispatcher() {
            @Override
            public final void onResponse(final HttpResponse response) {
                Logger.info(String.format("HTTP response: URL:[%s], status code: [%d], response body: [%s]", url, response.statusCode, response.body));
                try {
                    // A null or non-JSON body, or a JSONException thrown by onSuccess, becomes
                    // onFailure with the raw body.
                    callback.onSuccess(new JSONObject(response.body));
                } catch (Exception e) {
                    callback.onFailure(response.body);
                }
            }

            @Override
            public final void onFailure(final HttpResponse response) {
                Logger.info(String.format("HTTP response: URL:[%s], status code: [%d], response body: [%s]", url, response.statusCode, response.body));
                callback.onFailure(response.body);
            }
        };

        HttpRequestTask task = new HttpRequestTask(reqUrl, params, dispatcher);
        // the executor is created lazily on first use, by one thread only
        synchronized (holder) {
            if (holder.executor == null) {
                holder.executor = AsyncExecutorFactory.createExecutor();
            }
        }
        holder.executor.execute(task);
    }

    protected String getQueryString() throws UnsupportedEncodingException {
        return "";
    }
}
