// Stands in for the obfuscated RxJava 2 name b.b.h.a_2 = io.reactivex.schedulers.Schedulers: a thin
// adapter handing on to the served RxJava schedulers.
package b.b.h;

import b.b.h_2;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public final class a_2 {

    private a_2() {
    }

    /** Schedulers.io(). */
    public static h_2 a() {
        return new h_2(Schedulers.io());
    }

    /** Schedulers.from(Executor). */
    public static h_2 a(Executor executor) {
        return new h_2(Schedulers.from(executor));
    }
}
