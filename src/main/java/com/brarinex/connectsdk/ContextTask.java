/*
 * Base for context-bound tasks, holding a listener field and declaring abstract canRun and execute
 * methods for subclasses.
 */
package com.brarinex.connectsdk;

import android.content.Context;

abstract class ContextTask {

    protected Context context;
    LocationResultListener listener;

    public ContextTask(final Context context) {
        this.context = context;
    }

    abstract boolean canRun();
    abstract void execute();
}
