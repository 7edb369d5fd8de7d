/*
 * Delivers an HttpResponse to one of two abstract callbacks, on the thread that created the
 * dispatcher when that thread had a looper. The looper field is set during field initialisation,
 * before the constructor body runs, so the constructor can bind a DispatchHandler to it; messages
 * handled there come back through dispatchMessage.
 */
package com.brarinex.connectsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

abstract class CallbackDispatcher {
    
    private Looper looper = Looper.myLooper();

    Handler handler;

    final boolean isLooperNull() {
        return looper == null;
    }

    /**
     * True on the thread whose looper was captured, and when none was, as there is then no
     * handler to post to.
     */
    final boolean runsOnHandlerThread() {
        return isLooperNull() || looper == Looper.myLooper();
    }
    
    public CallbackDispatcher() {

        if (!isLooperNull()) {
            handler = new DispatchHandler(this, looper);
        }
    }

    public final void dispatchMessage(Message msg) {
        // A what of 0 goes to onResponse and 1 to onFailure; any other value is ignored, and obj
        // must hold an HttpResponse or the cast throws.
        switch (msg.what) {
            case 0: {
                onResponse((HttpResponse) msg.obj);
                break;
            }
            case 1: {
                onFailure((HttpResponse) msg.obj);
                break;
            }
        }
    }

    public abstract void onResponse(HttpResponse httpResponse);

    public abstract void onFailure(HttpResponse httpResponse);

    static final class DispatchHandler extends Handler {
        private final CallbackDispatcher owner;

        DispatchHandler(CallbackDispatcher callbackDispatcher, Looper looper) {
            super(looper);
            owner = callbackDispatcher;
        }

        @Override
        public final void handleMessage(Message msg) {
            owner.dispatchMessage(msg);
        }
    }
}
