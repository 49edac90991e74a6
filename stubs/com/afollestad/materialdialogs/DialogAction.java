// Stand-in for MaterialDialogs 0.8.x DialogAction (real name), same order as c_2.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
