/*
 * Runs one HTTP request through HttpConnector and reports the outcome to a CallbackDispatcher. An
 * HTTP 200 response is sent as message what 0 and any other status as what 1. An exception
 * produces a new HttpResponse holding the error, which is passed straight to onFailure.
 */
package com.brarinex.connectsdk;

import android.os.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

final class HttpRequestTask implements Runnable {
    private String url;
    private HashMap<String, String> params;
    private CallbackDispatcher listener;

    public HttpRequestTask(
            String url, HashMap<String, String> params, CallbackDispatcher listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public final void run() {

        try {

            HttpResponse response;

            URL requestUrl = new URL(this.url);
            response = HttpConnector.execute(requestUrl, this.params);

            // With no listener the request still runs, but its result is dropped.
            if (this.listener != null) {
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    CallbackDispatcher dispatcher = this.listener;
                    Message message = Message.obtain(dispatcher.handler, 0, response);
                    // If runsOnHandlerThread is true, the message is dispatched inline on this
                    // thread; otherwise it is queued on the dispatcher's handler.
                    if (dispatcher.runsOnHandlerThread()) {
                        dispatcher.dispatchMessage(message);
                        return;
                    }
                    dispatcher.handler.sendMessage(message);
                    return;
                }
                CallbackDispatcher dispatcher = this.listener;
                // Any non-200 status, such as 404 or 500, takes this what 1 path with the response
                // attached.
                Message message = Message.obtain(dispatcher.handler, 1, response);
                if (dispatcher.runsOnHandlerThread()) {
                    dispatcher.dispatchMessage(message);
                    return;
                }
                dispatcher.handler.sendMessage(message);
            }
        } catch (Exception e) {

            if (this.listener != null) {
                HttpResponse response = new HttpResponse();
                response.error = e;

                this.listener.onFailure(response);
            }
        }
    }
}
