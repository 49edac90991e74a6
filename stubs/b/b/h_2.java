// Stands in for the obfuscated RxJava 2 name b.b.h_2 = io.reactivex.Scheduler: a thin adapter holding
// a served RxJava scheduler.
package b.b;

import io.reactivex.Scheduler;

public class h_2 {
    final Scheduler scheduler;

    public h_2(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** Scheduler.scheduleDirect(Runnable). */
    public void a(Runnable run) {
        scheduler.scheduleDirect(run);
    }
}
