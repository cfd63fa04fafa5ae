/*
 * Base for a tool controller holding a context and a UI handler; subclasses supply teardown and
 * message handling, and updateFlag returns null unless overridden.
 */
package com.dalmeria.i.tools;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public abstract class ToolsMain {
    protected Handler mUiHandler;
    protected Context mContext;

    public abstract void closeTools();

    public abstract void handleMessage(Message message);

    public Notification updateFlag(Intent intent) {
        return null;
    }

    public ToolsMain(Context context, Handler handler) {
        mContext = context;
        mUiHandler = handler;
    }
}
