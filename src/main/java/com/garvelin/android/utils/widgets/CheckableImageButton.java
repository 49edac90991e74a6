/*
 * Gives an image button two flags that a state-list drawable can match. checked follows the
 * Checkable interface, and checkable is a separate switch. Each setter refreshes the drawable
 * state only when its flag really changes. onCreateDrawableState then adds the matching attributes
 * on top of the button's own states.
 */
package com.garvelin.android.utils.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Image button with two independent drawable states: checkable (state_checkable, e.g. a
 * connection being made) and checked (state_checked, e.g. connected).
 */
public class CheckableImageButton extends AppCompatImageButton implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private static final int[] CHECKABLE_STATE = {android.R.attr.state_checkable};

    /**
     * Starts true, so a new button reports state_checkable until setCheckable(false) is called.
     */
    private boolean checkable = true;
    private boolean checked;

    public CheckableImageButton(Context context) {
        super(context);
    }

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCheckable(boolean checkable) {
        if (this.checkable != checkable) {
            this.checkable = checkable;
            refreshDrawableState();
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the drawable state is refreshed the same way.
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for two extra slots, one for each state that may be merged, so mergeDrawableStates
        // has room when both flags are set.
        int[] state = super.onCreateDrawableState(extraSpace + 2);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        if (checkable) {
            mergeDrawableStates(state, CHECKABLE_STATE);
        }
        return state;
    }
}
