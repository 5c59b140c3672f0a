package is.leap.android.core.contextdetection;

import android.os.Handler;

import is.leap.android.core.data.config.ConfigStore;

/**
 * Hands the outcome of a config fetch, which arrives on the network thread, to the listener on the
 * main thread, where detection runs and the UI is touched.
 */
class MainThreadConfigListener implements ConfigStore.ConfigChangeListener {
    private final Handler mainThread;
    private final ConfigStore.ConfigChangeListener listener;

    MainThreadConfigListener(Handler mainThread, ConfigStore.ConfigChangeListener listener) {
        this.mainThread = mainThread;
        this.listener = listener;
    }

    @Override
    public void onConfigReady() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onConfigReady();
            }
        });
    }

    @Override
    public void onConfigRejected() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onConfigRejected();
            }
        });
    }

    @Override
    public void onConfigLoaded(final boolean hasFlagged, final String source) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onConfigLoaded(hasFlagged, source);
            }
        });
    }
}
