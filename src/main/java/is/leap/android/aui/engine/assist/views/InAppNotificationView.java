/*
 * Shows an in-app notification: a rounded card holding a content view, pinned to the top or bottom
 * of the screen inside a draggable layout that can be swiped away, with an optional controls view
 * placed just past the card. The constructor computes a 16dp padding and runs init, which inflates
 * the layout, builds the card, content and controls in the wrapper, and then runs the base class
 * setup and overlay. setPosition picks the edge, resizeHeight sizes the card and rebuilds the drag
 * params and the controls' margin, and animateIn and animateOut run the entrance slide and the
 * exit fade. A swipe dismissal hides the view and reports to both listeners.
 */
package is.leap.android.aui.engine.assist.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import is.leap.android.aui.R;
import is.leap.android.aui.UiManager;
import is.leap.android.aui.assist.ControlsView;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.assist.content.widgets.CornerView;
import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.utils.AnimatorUtils;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class InAppNotificationView extends BaseDismissView implements DraggableLayout.CompletionListener, DraggableLayout.SwipeActionListener {

    /**
     * 16dp in pixels, used as the layout padding on every side, as both drag insets and as the
     * slide offset in animateIn.
     */
    private final int padding;

    private FrameLayout wrapper;
    private DraggableLayout layout;
    private CornerView card;
    private ControlsView controls;

    /**
     * Null until setPosition runs, so before that updateMargins takes the bottom branch,
     * createLayoutParams leaves the edge unset and animateIn slides from below.
     */
    private String position;

    public InAppNotificationView(Activity activity, View anchorView, String tag) {
        super(activity, anchorView);
        padding = DensityUtils.dpToPxInt(getContext(), 16);
        init(activity, tag);
    }

    /**
     * Does nothing; swipe dismissal is handled separately in onSwipeDismissed.
     */
    @Override
    public void onDismissAction(DismissAction action) { }

    @Override
    public void setIconSetting(IconSetting iconSetting) {
        super.setIconSetting(iconSetting);
        // Fields are read straight off iconSetting, so a null setting throws here once super
        // returns.
        this.controls.bind(iconSetting.bgColor, iconSetting.htmlUrl, iconSetting.contentUrls);
    }

    private void initControls() {
        controls.initialize();
    }

    private void refreshControls() {
        controls.refresh();
    }

    /**
     * Pushes the controls just past the card, measured from the same edge. For example, a 100px
     * card with 12dp equal to 36px at density 3 gives a 136px margin. When the icon is disabled
     * the controls are left untouched.
     */
    private void updateMargins(int cardHeight) {
        if (!isIconEnabled()) {
            return;
        }
        refreshControls();
        LayoutParams params = (LayoutParams) controls.getLayoutParams();
        // Horizontal gravity follows the icon alignment; the vertical bit is OR'd in below, so
        // both must be set together.
        params.gravity = isIconLeftAligned() ? Gravity.START
                : Gravity.END;
        int margin = DensityUtils.dpToPxInt(getContext(), 12);
        if ("top".equals(position)) {
            params.gravity |= Gravity.TOP;
            params.topMargin = cardHeight + margin;
            controls.setLayoutParams(params);
        } else {
            params.gravity |= Gravity.BOTTOM;
            params.bottomMargin = cardHeight + margin;
            controls.setLayoutParams(params);
        }
    }

    @Override
    public View getContentView() {
        return layout;
    }

    @Override
    public void setSwipeDistance(int distance) {
        layout.applySwipeDistance(distance);
    }

    @Override
    void setPosition(String position) {
        // A null position becomes "top"; any value other than "top" is laid out at the bottom.
        this.position = position == null ? "top" : position;
        LayoutParams cardParams = (LayoutParams) card.getLayoutParams();
        LayoutParams layoutParams = (LayoutParams) layout.getLayoutParams();
        if ("top".equals(this.position)) {
            cardParams.gravity = Gravity.TOP;
            layoutParams.gravity = Gravity.TOP;
        } else {
            cardParams.gravity = Gravity.BOTTOM;
            layoutParams.gravity = Gravity.BOTTOM;
        }
        card.setLayoutParams(cardParams);
        layout.setLayoutParams(layoutParams);
    }

    @Override
    public void onSwipeDismissed() {
        // The view is hidden before the "swipeToDismiss" event and onAssistHidden are sent, and
        // each is sent only when its listener is set.
        hide();
        if (eventListener != null) eventListener.onEvent("swipeToDismiss");
        if (actionListener != null) actionListener.onAssistHidden("NOTIFICATION");
    }

    @Override
    void resizeHeight(int width, int height) {
        LayoutParams cardParams = (LayoutParams) card.getLayoutParams();
        // The card gets the exact height, while the layout wraps its content, so it ends up as
        // tall as the card plus the padding.
        cardParams.height = height;

        LayoutParams layoutParams = (LayoutParams) layout.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        card.setLayoutParams(cardParams);
        layout.setLayoutParams(layoutParams);

        // createLayoutParams reads the position field, so setPosition must run before this for the
        // drag edge to be right.
        DraggableLayout.Params params = createLayoutParams(position);
        layout.setParams(params);
        layout.setPadding(padding, padding, padding, padding);

        // The same height feeds the controls' margin, keeping them just past the card.
        updateMargins(height);
    }

    @Override
    public void applyStyle(Style style) {
        // A null style returns before the base class sees it.
        if (style == null) return;
        super.applyStyle(style);
        float elevation = resolveElevation(style, 8);
        card.setElevation(elevation);
        float cornerRadius = resolveCornerRadius(style, 8);
        card.setCornerRadius(cornerRadius);
    }

    @Override
    public void show() {
        super.show();
        // The base show can leave visible false; the layout is made visible only when it did not.
        if (!visible) return;
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        layout.setVisibility(View.GONE);
    }

    /**
     * Order matters. The wrapper must be found before createViews adds into it, and controls exist
     * only after createViews. The tag argument only tags the layout; the position field is
     * assigned by setPosition.
     */
    public void init(Activity activity, String tag) {
        // The cast requires the root of the inflated layout resource to be a DraggableLayout.
        this.layout = (DraggableLayout) UiManager.getInstance().inflate(R.layout.leap_layout_in_app_notification);
        layout.setCompletionListener(this);
        layout.setSwipeActionListener(this);
        DensityUtils.applyTag(layout, tag);
        wrapper = layout.findViewById(R.id.layout_notification_wrapper);
        createViews(getContext());
        initControls();
        setupLayout();
        setVisible(false);
        initOverlay();
    }

    @Override
    public void animateIn(AnimationEndListener listener) {
        layout.setVisibility(View.INVISIBLE);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A top card starts padding pixels above its resting place and any other card starts below
        // it; both end at translation 0.
        int distance = "top".equals(position) ? -padding : padding;
        ObjectAnimator anim = AnimatorUtils.translateYAnimator(layout, 200, interpolator,
                0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The layout stays INVISIBLE during the slide and becomes visible only
                        // when it ends, just before the caller's listener runs.
                        layout.setVisibility(View.VISIBLE);
                        if (listener != null) listener.onAnimationEnd(animation);
                    }
                }, distance, 0);
        // Without an icon, only the slide runs.
        if (!isIconEnabled()) {
            anim.start();
            return;
        }
        ObjectAnimator controlAnim = AnimatorUtils.alphaAnimator(controls, 0, 1,
                40, interpolator, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        refreshControls();
                    }
                });
        AnimatorSet animSet = new AnimatorSet();
        // after() makes the controls fade from 0 to 1 first, with a refresh when the fade ends,
        // and the slide starts only then.
        animSet.play(anim).after(controlAnim);
        animSet.start();
    }

    @Override
    public void animateOut(AnimationEndListener listener) {
        // Fades the whole layout from 1 to 0, then reports onAssistHidden before calling the
        // caller's listener.
        ObjectAnimator anim = AnimatorUtils.alphaAnimator(layout, 1, 0, 0,
                null, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (actionListener != null) actionListener.onAssistHidden("NOTIFICATION");
                        if (listener != null) listener.onAnimationEnd(animation);
                    }
                });
        anim.start();
    }

    @Override
    public boolean isSwipeable() {
        return true;
    }

    private DraggableLayout.Params createLayoutParams(String position) {
        DraggableLayout.Params params = new DraggableLayout.Params();
        params.endInset = params.startInset = padding;
        // A null, empty or unknown position leaves edge at the value the Params constructor gives
        // it.
        if (StringUtils.isNotNullAndNotEmpty(position)) {
            // edge the notification is anchored to: 0 for top, 1 for bottom
            switch (position) {
                case "top":
                    params.edge = 0;
                    break;
                case "bottom":
                    params.edge = 1;
                    break;
            }
        }
        return params;
    }

    /**
     * Needs wrapper set first. The card is added before the controls, so in the FrameLayout the
     * controls draw above it.
     */
    public void createViews(Context context) {
        card = new CornerView(context);
        wrapper.addView(card);
        // The content view goes into the card and is handed to the base class.
        setContentLayer(new ContentView(context));
        // contentLayer is the base-class field just assigned by setContentLayer.
        card.addView(contentLayer);
        controls = ControlsView.create(context);
        wrapper.addView(controls);
    }
}
