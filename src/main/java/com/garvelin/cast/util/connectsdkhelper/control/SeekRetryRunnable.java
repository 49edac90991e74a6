/*
 * Runs a delayed seek retry on the main thread, restarting the chain with the attempt count raised
 * by one.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.widget.Toast;

import com.garvelin.cast.util.connectsdkhelper.R;

class SeekRetryRunnable implements Runnable {
    final SeekListener seekListener;

    SeekRetryRunnable(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    public void run() {
        // Attempts numbered up to 100 retry; from 0 that is 101 retries, each after a 300 ms wait,
        // before the unable-to-seek toast.
        if (seekListener.count <= 100) {
            seekListener.sessionManager.seekToPosition(seekListener.position, seekListener.count + 1);
        } else {
            //Give up and notify the user
            Toast.makeText(seekListener.sessionManager.context, seekListener.sessionManager.context.getString(R.string.unable_to_seek), Toast.LENGTH_LONG).show();
        }
    }
}
