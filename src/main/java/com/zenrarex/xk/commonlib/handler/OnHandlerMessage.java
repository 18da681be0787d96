/*
 * Callback interface through which xkHandler hands each main-looper message to its owner.
 */
package com.zenrarex.xk.commonlib.handler;

import android.os.Message;

public interface OnHandlerMessage {
    public void handleMessage(Message msg);
}
