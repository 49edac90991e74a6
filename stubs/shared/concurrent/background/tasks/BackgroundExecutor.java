// Stands in for shared.concurrent.background.tasks.BackgroundExecutor, an outside in-house executor
// that no registry serves: runs the submitted tasks one after another on one background thread.
package shared.concurrent.background.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor implements Executor {
    private final ThreadPoolExecutor executor;

    public BackgroundExecutor() {
        // One worker at most, in submission order; it ends after a minute idle and is a daemon,
        // so an idle executor never keeps the process alive.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "BackgroundExecutor");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
