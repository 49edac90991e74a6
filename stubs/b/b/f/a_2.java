// Stands in for the obfuscated RxJava 2 name b.b.f.a_2 = io.reactivex.observers.DisposableObserver: the
// app overrides a_(T) = onNext, a(Throwable) = onError and d_() = onComplete; this adapter extends the
// served DisposableObserver and bridges its calls to them.
package b.b.f;

import io.reactivex.observers.DisposableObserver;

public abstract class a_2<T> extends DisposableObserver<T> implements b.b.b.b_2 {

    public abstract void a_(T value);

    public abstract void a(Throwable error);

    public abstract void d_();

    @Override
    public final void onNext(T value) {
        a_(value);
    }

    @Override
    public final void onError(Throwable error) {
        a(error);
    }

    @Override
    public final void onComplete() {
        d_();
    }
}
