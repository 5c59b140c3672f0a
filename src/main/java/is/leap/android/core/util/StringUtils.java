/*
 * Null-or-empty checks for text, and random UUID strings such as a FlowSession's sessionId.
 */
package is.leap.android.core.util;

import java.util.UUID;

public class StringUtils {

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }

  public static boolean isNotNullAndNotEmpty(String text) {
    return !isNullOrEmpty(text);
  }

  public static String getRandomUUID() {
    return UUID.randomUUID().toString();
  }
}
