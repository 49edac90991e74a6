// Stand-in for MaterialDialogs 0.8.x DialogAction under its real name (the buttons of a dialog).
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
