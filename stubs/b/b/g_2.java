// Stands in for the obfuscated RxJava 2 name b.b.g_2 = io.reactivex.Observer: the app overrides
// a(b_2) = onSubscribe, a_(T) = onNext, a(Throwable) = onError and d_() = onComplete; this adapter
// bridges the served RxJava's Observer calls to them.
package b.b;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class g_2<T> implements Observer<T> {

    public abstract void a(b.b.b.b_2 disposable);

    public abstract void a_(T value);

    public abstract void a(Throwable error);

    public abstract void d_();

    @Override
    public final void onSubscribe(final Disposable disposable) {
        a(new b.b.b.b_2() {
            @Override
            public void dispose() {
                disposable.dispose();
            }

            @Override
            public boolean isDisposed() {
                return disposable.isDisposed();
            }
        });
    }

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
