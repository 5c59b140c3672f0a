package is.leap.android.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: one for disk work, one for background work such as analytics, and the main
 * thread's handler.
 */
public class AppExecutors {
    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor bgThread = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public Executor diskIO() {
        return diskIO;
    }

    public Executor bgThread() {
        return bgThread;
    }

    public Handler mainThread() {
        return mainThread;
    }
}
