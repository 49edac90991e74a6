/*
 * A LinearLayoutManager that wraps layout and vertical scrolling in exception handlers. An
 * IndexOutOfBoundsException is logged together with the context and reported through AppLogger
 * instead of propagating. An IllegalStateException during scrolling is logged and rethrown with
 * the context in its message.
 */
package com.garvelin.android.utils.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;

public class RecyclerViewLinearLayout  extends LinearLayoutManager {
    private static final String TAG = RecyclerViewLinearLayout.class.getSimpleName();
    private final Context context;

    public RecyclerViewLinearLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // After a caught exception the layout pass simply ends, leaving whatever children the
            // super call had placed.
            AppLogger.log("Got IndexOutOfBoundsException with context " + context);
            Log.e(TAG, "met a IOOBE in RecyclerView", e);
            AppLogger.reportException(e);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Stays 0 when an IndexOutOfBoundsException is caught, which tells RecyclerView that no
        // distance was scrolled.
        int scroll = 0;
        try {
            scroll = super.scrollVerticallyBy(dy, recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "met an IOOBE in RecyclerView", e);
            AppLogger.log("Got IndexOutOfBoundsException with context " + context);
            AppLogger.reportException(e);
        } catch (IllegalStateException ex) {
            AppLogger.log("Got illegal state exception with context " + context);
            // The original exception is kept as the cause, so the wrapped one adds the context
            // without losing the stack trace.
            throw new IllegalStateException("Got illegal state exception with context " + context, ex);
        }
        return scroll;
    }


}
