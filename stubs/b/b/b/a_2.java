// Stands in for the obfuscated RxJava 2 name b.b.b.a_2 = io.reactivex.disposables.CompositeDisposable:
// a thin adapter handing on to the served RxJava class.
package b.b.b;

import io.reactivex.disposables.CompositeDisposable;

public final class a_2 {
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** CompositeDisposable.add(Disposable). */
    public boolean a(b_2 disposable) {
        return disposables.add(disposable);
    }

    /** CompositeDisposable.clear(): disposes every held disposable; the container stays usable. */
    public void c() {
        disposables.clear();
    }
}
