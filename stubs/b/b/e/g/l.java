// Stands in for the obfuscated RxJava 2 name b.b.e.g.l = io.reactivex.internal.schedulers.SingleScheduler:
// a scheduler running its tasks one at a time on its own background thread, handed on to the served class.
package b.b.e.g;

import b.b.h_2;
import io.reactivex.internal.schedulers.SingleScheduler;

public final class l extends h_2 {

    public l() {
        super(new SingleScheduler());
    }
}
