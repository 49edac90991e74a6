// Stands in for the obfuscated RxJava 2 name b.b.d_2 = io.reactivex.ObservableEmitter: a thin adapter
// handing on to the served RxJava emitter.
package b.b;

import io.reactivex.ObservableEmitter;

public final class d_2<T> {
    private final ObservableEmitter<T> emitter;

    d_2(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** Emitter.onNext(T). */
    public void a(T value) {
        emitter.onNext(value);
    }

    /** Emitter.onError(Throwable). */
    public void a(Throwable error) {
        emitter.onError(error);
    }

    /** Emitter.onComplete(). */
    public void l_() {
        emitter.onComplete();
    }

    /** ObservableEmitter.isDisposed(). */
    public boolean b() {
        return emitter.isDisposed();
    }
}
