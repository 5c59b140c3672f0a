/*
 * Hears a touch that begins on the anchor of an assist.
 */
package is.leap.android.aui.engine.listeners;

public interface AnchorClickListener {
    void onAnchorClick();
}
