/*
 * Forwards anchor touches reported by page script to whichever AnchorListener is currently set,
 * through one shared instance, and passes along the clickable flag stored with that listener.
 * Callers set or clear the listener, and the script side calls onAnchorTouched with an anchor
 * index.
 */
package is.leap.android.core.contextdetection.webview;

import android.webkit.JavascriptInterface;

public class AnchorTouchHandler {

  private static final AnchorTouchHandler instance = new AnchorTouchHandler();

  private volatile AnchorListener listener;
  private volatile boolean clickable = false;

  public static AnchorTouchHandler getInstance() {
    return instance;
  }

  private AnchorTouchHandler() {
  }

  public void clearListener() {
    if (listener != null) {
      listener = null;
    }
  }

  public void setListener(AnchorListener anchorListener, boolean canClickOnAnchor) {
    // The flag goes first, so a bridge thread that sees the new listener sees its flag too.
    this.clickable = canClickOnAnchor;
    this.listener = anchorListener;
  }

  @SuppressWarnings("unused")
  @JavascriptInterface
  public void onAnchorTouched(int anchorIndex) {
    // Reads the volatile field once, so a clearListener on another thread cannot null it between
    // the check and the call.
    AnchorListener anchorListener = listener;
    if (anchorListener != null) {
      anchorListener.onAnchorTouch(anchorIndex, clickable);
    }
  }

  public interface AnchorListener {
    void onAnchorTouch(int anchorIndex, boolean clickable);
  }
}
