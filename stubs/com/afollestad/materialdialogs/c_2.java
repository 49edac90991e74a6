// Stand-in for MaterialDialogs 0.8.x DialogAction under its ProGuard name c_2 (the buttons of a dialog).
package com.afollestad.materialdialogs;

public enum c_2 {
    POSITIVE, NEUTRAL, NEGATIVE
}
