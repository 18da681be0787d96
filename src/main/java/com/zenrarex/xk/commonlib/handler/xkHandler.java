package com.zenrarex.xk.commonlib.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-looper Handler that passes each message to its owner. The owner is held weakly, so a
 * pending message does not keep a finished activity alive; messages arriving after it is gone are
 * dropped.
 */
public class xkHandler extends Handler {
    private final WeakReference<OnHandlerMessage> owner;

    public xkHandler(OnHandlerMessage owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        OnHandlerMessage target = owner.get();
        if (target != null)
            target.handleMessage(msg);
    }
}
