/*
 * A dismiss control that slides in from the left or right screen edge and can be swiped away,
 * holding a content view inside a corner view within a draggable layout. The layout is inflated
 * and wired in init, setPosition stores the side and configures the layout's drag edge, and
 * resizeHeight sizes, places and rounds the view. animateIn and animateOut slide the whole layout
 * along the x axis, and a completed swipe is reported as a "swipeToDismiss" event. Margins, corner
 * shape and animation endpoints all read the shared position and viewWidth fields, so they use
 * whatever setPosition and resizeHeight last stored; viewWidth is 0 until resizeHeight runs.
 */
package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.R;
import is.leap.android.aui.UiManager;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.assist.content.widgets.CornerView;
import is.leap.android.aui.config.DimensionConstants;
import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.utils.AnimatorUtils;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class SlideInDismissView extends BaseDismissView implements DraggableLayout.CompletionListener, DraggableLayout.SwipeActionListener {
    /**
     * Computed once when the class is initialised; for example, a 1080 px screen gives 864.0.
     */
    private static final double MAX_VIEW_WIDTH = DimensionConstants.SCREEN_WIDTH * 0.8;
    private DraggableLayout draggableLayout;
    private CornerView cornerView;
    private int viewWidth;
    private int viewHeight;
    private String position;

    private ContentView webView;

    public SlideInDismissView(Activity activity, View anchor, String tag) {
        super(activity, anchor);
        init(activity, tag);
    }

    private void showViews() {
        cornerView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    /*
    Places the dismiss view near the top or bottom of the screen and on the left or right edge,
    depending on the position.
     */
    private void updateLayoutMargins() {
        // Example: on a 1080 x 2000 screen with viewWidth 864, "bottom_right" gives topMargin 1600
        // and leftMargin 216. An unrecognised position leaves both margins as they were, but the
        // params are still reapplied.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) draggableLayout.getLayoutParams();
        if (StringUtils.isNotNullAndNotEmpty(position)) {
            switch (position) {
                case "bottom_left":
                case "left":
                    layoutParams.topMargin = (int) (DimensionConstants.SCREEN_HEIGHT * .8);
                    layoutParams.leftMargin = 0;
                    break;
                case "top_left":
                    layoutParams.topMargin = (int) (DimensionConstants.SCREEN_HEIGHT * .2);
                    layoutParams.leftMargin = 0;
                    break;

                case "bottom_right":
                case "right":
                    layoutParams.topMargin = (int) (DimensionConstants.SCREEN_HEIGHT * .8);
                    layoutParams.leftMargin = DimensionConstants.SCREEN_WIDTH - viewWidth;
                    break;
                case "top_right":
                    layoutParams.topMargin = (int) (DimensionConstants.SCREEN_HEIGHT * .2);
                    layoutParams.leftMargin = DimensionConstants.SCREEN_WIDTH - viewWidth;
                    break;
            }
        }
        draggableLayout.setLayoutParams(layoutParams);
    }

    private boolean isLeftPosition(String position) {
        // Mapping null to "" avoids the NullPointerException that a switch on a null String
        // throws.
        switch (position == null ? "" : position) {
            case "bottom_left":
            case "left":
            case "top_left":
                return true;
            case "bottom_right":
            case "right":
            case "top_right":
                return false;
            default:
                // Any unrecognised or missing position is treated as a right-side position.
                return false;
        }
    }

    @Override
    public View getContentView() {
        return draggableLayout;
    }

    @Override
    void setPosition(String position) {

        this.position = position;

        // A null position defaults to bottom_right.
        if (position == null) this.position = "bottom_right";

        // Uses the field rather than the parameter so that a null argument is built with the
        // defaulted "bottom_right" value.
        DraggableLayout.Params dragDimensions = createDragParams(this.position);

        draggableLayout.setParams(dragDimensions);
    }

    @Override
    public void animateOut(AnimationEndListener listener) {
        animateToggle(false, listener);
    }

    @Override
    void resizeHeight(int width, int height) {

        //Cap the width at MAX_VIEW_WIDTH
        if (width <= MAX_VIEW_WIDTH) {
            this.viewWidth = width;
        } else {
            this.viewWidth = (int) MAX_VIEW_WIDTH;
        }

        //Margins depend on the view width, so update them once the width is known
        updateLayoutMargins();

        this.viewHeight = height;

        // The content gets the capped width but the height exactly as passed in.
        webView.setContentSize(this.viewWidth, height);

        //Set corner radius such that corner radius will be half the view height
        setCornerRadiusFor(viewHeight / 2, position);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) draggableLayout.getLayoutParams();

        // If the layout has no params yet, new ones are created with the computed size; otherwise
        // the existing params are changed in place.
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        } else {
            layoutParams.width = viewWidth;
            layoutParams.height = viewHeight;
        }
        draggableLayout.setLayoutParams(layoutParams);
    }

    /**
     * Called from the constructor after the superclass has been set up; the view starts hidden
     * through setVisible(false).
     */
    public void init(Activity activity, String tag) {
        draggableLayout = (DraggableLayout) UiManager.getInstance().inflate(R.layout.leap_slide_in_dismiss_layout);
        cornerView = draggableLayout.findViewById(R.id.slide_in_corner_view);
        webView = draggableLayout.findViewById(R.id.slide_in_content_view);
        draggableLayout.setCompletionListener(this);
        draggableLayout.setSwipeActionListener(this);
        DensityUtils.applyTag(cornerView, tag);
        setContentLayer(this.webView);
        setupLayout();
        setVisible(false);
        initOverlay();
    }

    private DraggableLayout.Params createDragParams(String position) {
        DraggableLayout.Params params = new DraggableLayout.Params();
        // Left-side positions get edge value 2, and every other value, including unknown ones,
        // gets 3, matching isLeftPosition.
        if (isLeftPosition(position)) {
            params.edge = 2;
        } else {
            params.edge = 3;
        }
        return params;
    }

    /*
    Stroke, corner radius and elevation of the style are applied to the corner view.
     */
    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);

        if (style == null) {
            return;
        }

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // strokeColor must be a valid color string.
        cornerView.setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));

        // setCornerRadiusFor in resizeHeight also sets this radius, so whichever of the two runs
        // last decides the final value.
        float cornerRadius = resolveCornerRadius(style, 8);
        cornerView.setCornerRadius(cornerRadius);

        float elevation = resolveElevation(style, 0);
        cornerView.setElevation(elevation);
    }

    @Override
    public void onSwipeDismissed() {
        // The swipe is reported only when an event listener has been set.
        if (this.eventListener != null) {
            this.eventListener.onEvent("swipeToDismiss");
        }
    }

    @Override
    public void onDismissAction(DismissAction action) {
        // Do nothing for Slide In Dismiss view
    }

    @Override
    public void animateIn(AnimationEndListener listener) {
        animateToggle(true, listener);
    }

    /**
     * showViews runs for both directions, so the views are visible while sliding out as well as
     * in.
     */
    private void animateToggle(boolean show, AnimationEndListener listener) {
        int duration;
        showViews();
        if (show) {
            duration = 200;
        } else {
            duration = 150;
        }
        // The slide direction follows the position (the layout alignment); without one it is right.
        if (isLeftPosition(position)) {
            if (show) {
                // Left side: showing moves x from -viewWidth (fully off screen) to 8, and hiding
                // moves it from 0 back to -viewWidth. With viewWidth 864 the show runs from -864
                // to 8.
                animateTo(duration, -viewWidth, 8, listener);
            } else {
                animateTo(duration, 0, -viewWidth, listener);
            }
        } else {
            if (show) {
                // Right side: with a 1080 px screen and viewWidth 864, showing moves x from 1080
                // to 224, which is 8 px past the 216 margin, and hiding moves it from 216 to 1080.
                animateTo(duration, DimensionConstants.SCREEN_WIDTH, DimensionConstants.SCREEN_WIDTH - viewWidth + 8, listener);
            } else {
                animateTo(duration, DimensionConstants.SCREEN_WIDTH - viewWidth, DimensionConstants.SCREEN_WIDTH, listener);
            }
        }
    }

    private void animateTo(int duration, int fromX, int toX, AnimationEndListener listener) {
        // Animates the x of the whole draggable layout, so the corner and content views move
        // together.
        AnimatorUtils.xAnimator(draggableLayout, duration, new LinearInterpolator(), 0, listener, fromX, toX).start();
    }

    /**
     * Flattens the two corners on the screen-edge side so that only the inward side is rounded; a
     * height of 60 gives a radius of 30, a half-pill shape. Corners are only disabled here and
     * never re-enabled.
     */
    private void setCornerRadiusFor(int cornerRadius, String position) {
        cornerView.setCornerRadius(cornerRadius);
        if (isLeftPosition(position)) {
            cornerView.setEnableTopLeftCorner(false);
            cornerView.setEnableBottomLeftCorner(false);
        } else {
            cornerView.setEnableTopRightCorner(false);
            cornerView.setEnableBottomRightCorner(false);
        }
    }

    @Override
    public void setSwipeDistance(int distance) {
        // The distance is passed on to the draggable layout, which handles the swipe itself.
        draggableLayout.applySwipeDistance(distance);
    }

    @Override
    public boolean isSwipeable() {
        //Slide-in view is always swipeable
        return true;
    }
}
