// Stand-in for MaterialDialogs 0.8.x internal.MDButton: the action buttons of a stand-in dialog.
package com.afollestad.materialdialogs.internal;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MDButton extends AppCompatButton {

    public MDButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
