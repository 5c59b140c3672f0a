/*
 * Abstract base for assist views that holds the activity weakly, keeps the current AssistInfo, and
 * takes its listeners, executors and icon settings through setters, while subclasses supply
 * layout, style, visibility and dismiss handling. setAssistInfo drives the subclass hooks in a
 * fixed order, and position fills in a missing alignment before handing off to layoutAnchored.
 * hideAfter and cancelPendingHide share the pendingHide runnable and post through executors, so
 * setExecutors has to run before hideAfter. The style helpers treat -1 as "unset", fall back to a
 * default in dp, and convert the result to pixels.
 */
package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.engine.assist.listeners.AssistEventListener;
import is.leap.android.aui.engine.listeners.AssistActionListener;
import is.leap.android.aui.engine.listeners.AssistStateListener;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class BaseAssistView {
    protected AppExecutors executors;
    protected boolean clickable;
    protected AssistInfo assistInfo;
    IconSetting iconSetting;
    AssistEventListener eventListener;
    AssistActionListener actionListener;
    protected SizeChangeListener sizeListener;
    AssistStateListener stateListener;
    /**
     * The runnable last handed to hideAfter, kept so cancelPendingHide can take it off the
     * main-thread queue; cleared to null once cancelled.
     */
    Runnable pendingHide;
    /**
     * Held weakly, so getContext and getActivity return null once the activity is gone, and the dp
     * conversions below pass that null on to DensityUtils.
     */
    WeakReference<Activity> activityRef;
    private String tag;

    public interface SizeChangeListener {
        void onSizeChanged(Rect rect, int i, boolean flag);
    }

    /**
     * Yields null when there is no info or no layout info, so onAlignmentChanged may receive null.
     */
    private String getAlignment() {
        LayoutInfo layoutInfo;
        AssistInfo info = this.assistInfo;
        if (info == null || (layoutInfo = info.layoutInfo) == null) {
            return null;
        }
        return layoutInfo.alignment;
    }

    public abstract void layoutAnchored(Rect rect, Rect anchorRect, String alignment);

    public abstract void onDismiss(DismissAction dismissAction);

    protected abstract void positionIcon(Rect rect);

    public abstract void setVisible(boolean state);

    public abstract void show();

    public abstract void applyStyle(Style style);

    public abstract boolean isAlignable();

    /**
     * Empty hook; setAssistInfo calls it only for views whose isAlignable returns true.
     */
    void onAlignmentChanged(String alignment) {
    }

    public abstract void onDetach();

    public abstract void trackEvent(String event, Map<String, String> properties);

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public ExtraProps getExtraProps() {
        AssistInfo info = this.assistInfo;
        return info == null ? null : info.extraProps;
    }

    public Context getContext() {
        return this.activityRef.get();
    }

    public Activity getActivity() {
        return this.activityRef.get();
    }

    BaseAssistView(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * With null info, or info without layout info, the info is only stored and no hook runs.
     * Otherwise the hooks run in this order: alignment, then style, then dismiss action. Each
     * reads the info that was just stored.
     */
    public void setAssistInfo(AssistInfo info) {
        this.assistInfo = info;
        if (info != null) {
            LayoutInfo layoutInfo = info.layoutInfo;
            if (layoutInfo != null) {
                if (isAlignable()) {
                    onAlignmentChanged(getAlignment());
                }
                // getStyle reads the info stored above, so the argument may still be null when the
                // layout carries no style.
                applyStyle(getStyle());
                onDismiss(layoutInfo.dismissAction);
            }
        }
    }

    Style getStyle() {
        LayoutInfo layoutInfo;
        AssistInfo info = this.assistInfo;
        if (info == null || (layoutInfo = info.layoutInfo) == null) {
            return null;
        }
        return layoutInfo.style;
    }

    public void hide() {
        setVisible(false);
    }

    boolean isHighlightAnchor() {
        AssistInfo info = this.assistInfo;
        return info != null && info.highlightAnchor;
    }

    boolean isIconEnabled() {
        IconSetting setting = this.iconSetting;
        return setting != null && setting.isEnable();
    }

    boolean isIconLeftAligned() {
        IconSetting setting = this.iconSetting;
        return setting != null && setting.leftAlign;
    }

    /**
     * Default does nothing and never calls the listener; animating subclasses override it.
     */
    public void showAnimated(AnimationEndListener animationEndListener) {
    }

    public void hideAnimated(AnimationEndListener animationEndListener) {
    }

    /**
     * Runs hide on the main thread after delayMs; until then it is the pending hide.
     */
    public void hideAfter(long delayMs, Runnable hide) {
        // A second call overwrites the reference, so cancelPendingHide can then remove only the
        // latest runnable.
        this.pendingHide = hide;
        this.executors.mainThread().postDelayed(hide, delayMs);
    }

    public void cancelPendingHide() {
        // Does nothing when no hide is pending or executors were never set.
        if (this.pendingHide != null && this.executors != null) {
            this.executors.mainThread().removeCallbacks(this.pendingHide);
            this.pendingHide = null;
        }
    }

    /**
     * Alignable views and views without info never get a bubble, and neither do LABEL and BEACON
     * types. For example, a non-alignable view whose type is "TOOLTIP" or null gets true.
     */
    public boolean canShowBubble() {
        if (isAlignable()) {
            return false;
        }
        AssistInfo info = this.assistInfo;
        if (info == null) {
            return false;
        }
        String type = info.type;
        return !("LABEL".equals(type) || "BEACON".equals(type));
    }

    /**
     * -1 marks an unset value and is compared exactly. For example, a null style or an elevation
     * of -1 with a default of 4 gives 4 dp, which is then converted to pixels for the current
     * context.
     */
    public float resolveElevation(Style style, int defaultValue) {
        float elevation;
        if (style == null) {
            elevation = -1.0f;
        } else {
            elevation = style.elevation;
        }
        if (elevation == -1.0f) {
            elevation = defaultValue;
        }
        return DensityUtils.dpToPx(getContext(), elevation);
    }

    /**
     * Same sentinel rule as resolveElevation. A corner radius of 8 is kept as 8 dp, while -1 falls
     * back to defaultValue.
     */
    public float resolveCornerRadius(Style style, int defaultValue) {
        float cornerRadius;
        if (style == null) {
            cornerRadius = -1.0f;
        } else {
            cornerRadius = style.cornerRadius;
        }
        if (cornerRadius == -1.0f) {
            cornerRadius = defaultValue;
        }
        return DensityUtils.dpToPx(getContext(), cornerRadius);
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setIconSetting(IconSetting setting) {
        this.iconSetting = setting;
    }

    /**
     * An explicit alignment wins. Null falls back to the layout info's alignment, which can itself
     * stay null when there is no info.
     */
    public void position(Rect rect, Rect anchorRect, String alignment) {
        LayoutInfo layoutInfo;
        if (alignment == null) {
            AssistInfo info = this.assistInfo;
            if (!(info == null || (layoutInfo = info.layoutInfo) == null)) {
                alignment = layoutInfo.alignment;
            }
        }
        layoutAnchored(rect, anchorRect, alignment);
    }

    public void position(Rect rect, Rect anchorRect) {
        position(rect, anchorRect, null);
    }

    public void setActionListener(AssistActionListener assistActionListener) {
        this.actionListener = assistActionListener;
    }

    public void setExecutors(AppExecutors appExecutors) {
        this.executors = appExecutors;
    }

    public void setEventListener(AssistEventListener assistEventListener) {
        this.eventListener = assistEventListener;
    }

    public void setStateListener(AssistStateListener assistStateListener) {
        this.stateListener = assistStateListener;
    }

    public void setSizeListener(SizeChangeListener sizeChangeListener) {
        this.sizeListener = sizeChangeListener;
    }
}
