package is.leap.android.core.data;

import android.app.Application;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AppExecutors;

/**
 * Starts a config load: the stored Leap id is read when the cache has none, then the callback
 * refreshes the context on the main thread, which starts Leap and fetches the config.
 */
public class DataLoader {

  public interface LeapContextCallback {
    void refreshContext();
  }

  public static void fetchConfig(Application application, AppExecutors executors, final LeapContextCallback callback) {
    LeapSharedPref sharedPref = LeapSharedPref.getInstance();
    if (LeapCoreCache.leapId == null && sharedPref != null) {
      LeapCoreCache.leapId = sharedPref.getLeapUniqueID();
    }
    executors.mainThread().post(new Runnable() {
      @Override
      public void run() {
        callback.refreshContext();
      }
    });
  }
}
