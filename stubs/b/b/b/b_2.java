// Stands in for the obfuscated RxJava 2 name b.b.b.b_2 = io.reactivex.disposables.Disposable.
package b.b.b;

import io.reactivex.disposables.Disposable;

public interface b_2 extends Disposable {
}
