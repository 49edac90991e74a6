// Stands in for the obfuscated RxJava 2 name b.b.c_2 = io.reactivex.Observable: a thin adapter handing
// on to the served io.reactivex.rxjava2:rxjava:2.2.21.
package b.b;

import io.reactivex.Observable;

public final class c_2<T> {
    private final Observable<T> observable;

    private c_2(Observable<T> observable) {
        this.observable = observable;
    }

    /** Observable.create(ObservableOnSubscribe). */
    public static <T> c_2<T> a(e_2<T> source) {
        return new c_2<>(Observable.create(source));
    }

    /** Observable.subscribeOn(Scheduler). */
    public c_2<T> b(h_2 scheduler) {
        return new c_2<>(observable.subscribeOn(scheduler.scheduler));
    }

    /** Observable.observeOn(Scheduler). */
    public c_2<T> a(h_2 scheduler) {
        return new c_2<>(observable.observeOn(scheduler.scheduler));
    }

    /** Observable.subscribe(Observer). */
    public void a(g_2<? super T> observer) {
        observable.subscribe(observer);
    }

    /** Observable.subscribe(Observer), for a DisposableObserver. */
    public void a(b.b.f.a_2<? super T> observer) {
        observable.subscribe(observer);
    }

    /** Observable.subscribeWith(Observer): returns the observer, a Disposable. */
    public <E extends b.b.f.a_2<? super T>> E c(E observer) {
        return observable.subscribeWith(observer);
    }
}
