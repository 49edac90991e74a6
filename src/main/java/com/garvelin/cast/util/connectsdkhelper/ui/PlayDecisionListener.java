package com.garvelin.cast.util.connectsdkhelper.ui;

/**
 * Answer of ConvertDialogHelper.checkConvertPreference: play the stream converted to one
 * MPEG-TS stream, or as it is.
 */
public interface PlayDecisionListener {
    void onConvert();

    void onDontConvert();
}
