// Stands in for the obfuscated RxAndroid name b.b.a.b.a_2 = io.reactivex.android.schedulers.AndroidSchedulers:
// a thin adapter handing on to the served io.reactivex.rxjava2:rxandroid:2.1.1.
package b.b.a.b;

import b.b.h_2;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class a_2 {

    private a_2() {
    }

    /** AndroidSchedulers.mainThread(). */
    public static h_2 a() {
        return new h_2(AndroidSchedulers.mainThread());
    }
}
