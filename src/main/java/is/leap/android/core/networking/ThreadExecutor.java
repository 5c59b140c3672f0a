package is.leap.android.core.networking;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread HTTP requests run on, one at a time, in the order they are given.
 */
public class ThreadExecutor implements Executor {
    private final ExecutorService service = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
