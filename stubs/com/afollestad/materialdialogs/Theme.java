// Stand-in for MaterialDialogs 0.8.x Theme: picks appcompat's light or dark alert dialog theme.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT, DARK
}
