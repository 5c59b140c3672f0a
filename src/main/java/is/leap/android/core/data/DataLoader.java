package is.leap.android.core.data;

import android.app.Application;

import is.leap.android.core.AppExecutors;

/**
 * Starts a config load: the callback refreshes the context on the main thread, which starts Leap
 * and fetches the config. The stored Leap id is already in LeapCoreCache since its init.
 */
public class DataLoader {

  public interface LeapContextCallback {
    void refreshContext();
  }

  public static void fetchConfig(Application application, AppExecutors executors, final LeapContextCallback callback) {
    executors.mainThread().post(new Runnable() {
      @Override
      public void run() {
        callback.refreshContext();
      }
    });
  }
}
