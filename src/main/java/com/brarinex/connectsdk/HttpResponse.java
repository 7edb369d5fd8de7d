/*
 * Mutable holder for an HTTP status code, body text and any error.
 */
package com.brarinex.connectsdk;

final class HttpResponse {

    int statusCode;

    String body;

    Throwable error;

    public HttpResponse() {
    }
}
