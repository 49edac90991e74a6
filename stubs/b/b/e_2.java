// Stands in for the obfuscated RxJava 2 name b.b.e_2 = io.reactivex.ObservableOnSubscribe: the app
// overrides a(d_2) (= subscribe(ObservableEmitter)); this adapter bridges the served RxJava's call to it.
package b.b;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public abstract class e_2<T> implements ObservableOnSubscribe<T> {

    /** ObservableOnSubscribe.subscribe(ObservableEmitter). */
    public abstract void a(d_2<T> emitter) throws Exception;

    @Override
    public final void subscribe(ObservableEmitter<T> emitter) throws Exception {
        a(new d_2<>(emitter));
    }
}
