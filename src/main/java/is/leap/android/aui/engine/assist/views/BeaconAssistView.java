/*
 * Draws a pulsing ripple beacon at a point on or around an anchor, inside an AnchorContainer that
 * also reports anchor clicks. Construction builds the container and the ripple, hides them, and
 * sets a default red two-ring ripple 18 dp across. applyStyle can then change the colour and the
 * size. layoutAnchored maps the alignment string to a ripple point and gravity, then sizes and
 * offsets the container so it covers both the anchor and the ripple. show and hide switch the
 * container's visibility and start or stop the ripple, and a click becomes an "anchorClick" event
 * only while clickable.
 */
package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.engine.listeners.AnchorClickListener;
import is.leap.android.aui.engine.widgets.AnchorContainer;
import is.leap.android.aui.ui.assist.view.RippleView;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

import java.util.ArrayList;

public class BeaconAssistView extends AnchorAssistView implements AnchorClickListener {
    private AnchorContainer anchorContainer;
    private RippleView rippleView;
    /**
     * Ripple diameter in pixels, used for both width and height. layoutAnchored reads the current
     * value, so a size set by applyStyle takes effect on the next layout.
     */
    private int rippleSize;

    public BeaconAssistView(Activity activity, View anchor, String tag) {
        super(activity, anchor);
        init(activity, tag);
    }

    private void initRipple() {
        setRippleColor("#FF0000");
        this.rippleView.setAlpha(1.0f);
        this.rippleSize = DensityUtils.dpToPxInt(getContext(), 18.0f);
    }

    /**
     * Both rings get the same colour. A string that Color.parseColor cannot read makes this throw
     * before the ripple is touched.
     */
    private void setRippleColor(String color) {
        ArrayList<Integer> colors = new ArrayList<>();
        Integer parsedColor = Color.parseColor(color);
        colors.add(parsedColor);
        colors.add(parsedColor);
        this.rippleView.setRippleCount(2);
        this.rippleView.setRippleColors(colors);
    }

    @Override
    public void layoutAnchored(Rect rect, Rect anchorRect, String alignment) {
        // Existing params are reused and resized so that earlier margins on the ripple survive.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.rippleView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(this.rippleSize, this.rippleSize);
        } else {
            layoutParams.height = this.rippleSize;
            layoutParams.width = this.rippleSize;
        }
        // Integer division; for example, a rippleSize of 45 gives 22, so the ripple centres on its
        // target point to within a pixel.
        int halfSize = this.rippleSize / 2;
        int position;
        // Null is mapped to an empty string because a Java string switch on null throws; the empty
        // string then reaches the default case.
        switch (alignment == null ? "" : alignment) {
            case "center":
                position = 0;
                break;
            case "right_center":
                position = 1;
                break;
            case "left_center":
                position = 2;
                break;
            case "bottom_left":
                position = 3;
                break;
            case "bottom_right":
                position = 4;
                break;
            case "bottom":
                position = 5;
                break;
            case "bottom_center":
                position = 6;
                break;
            case "left":
                position = 7;
                break;
            case "top_left":
                position = 8;
                break;
            case "right":
                position = 9;
                break;
            case "top_right":
                position = 10;
                break;
            case "top":
                position = 11;
                break;
            case "top_center":
                position = 12;
                break;
            default:
                // An unknown or missing alignment leaves left and top at 0. The container bounds
                // then stretch from the screen origin.
                position = -1;
                break;
        }
        int left = 0;
        int top = 0;
        // Each case puts the ripple's centre on a point of the anchor. For example, with anchor
        // (100,200,300,260) and rippleSize 40, "right_center" gives top 230-20=210 and left
        // 300-20=280, centring the ripple on the right edge. Several names share a point: "left"
        // and "top_left" both use the top-left corner.
        switch (position) {
            case 0:
                top = anchorRect.centerY() - halfSize;
                left = anchorRect.centerX() - halfSize;
                layoutParams.gravity = Gravity.CENTER;
                break;
            case 1:
                top = anchorRect.centerY() - halfSize;
                left = (anchorRect.left + anchorRect.width()) - halfSize;
                layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            case 2:
                top = anchorRect.centerY() - halfSize;
                left = anchorRect.left - halfSize;
                layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            case 3:
                top = (anchorRect.top + anchorRect.height()) - halfSize;
                left = anchorRect.left - halfSize;
                layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
                break;
            case 4:
                top = anchorRect.bottom - halfSize;
                left = (anchorRect.left + anchorRect.width()) - halfSize;
                layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
                break;
            case 5:
            case 6:
                top = anchorRect.bottom - halfSize;
                left = anchorRect.centerX() - halfSize;
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 7:
            case 8:
                top = anchorRect.top - halfSize;
                left = anchorRect.left - halfSize;
                layoutParams.gravity = Gravity.START | Gravity.TOP;
                break;
            case 9:
            case 10:
                top = anchorRect.top - halfSize;
                left = (anchorRect.left + anchorRect.width()) - halfSize;
                layoutParams.gravity = Gravity.END | Gravity.TOP;
                break;
            case 11:
            case 12:
                top = anchorRect.top - halfSize;
                left = anchorRect.centerX() - halfSize;
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            default:
                layoutParams.gravity = Gravity.CENTER;
                break;
        }
        this.rippleView.setLayoutParams(layoutParams);
        // The container spans both the anchor and the ripple placed around it.
        Rect bounds = new Rect();
        // Continuing the example: left min(280,100)=100, top min(210,200)=200, right
        // max(320,300)=320, bottom max(250,260)=260. The result is a 220x60 container placed at
        // margins (100,200).
        bounds.left = Math.min(left, anchorRect.left);
        bounds.top = Math.min(top, anchorRect.top);
        bounds.right = Math.max(left + this.rippleSize, anchorRect.right);
        bounds.bottom = Math.max(top + this.rippleSize, anchorRect.bottom);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) this.anchorContainer.getLayoutParams();
        if (containerParams == null) {
            containerParams = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        } else {
            containerParams.width = bounds.width();
            containerParams.height = bounds.height();
        }
        containerParams.topMargin = bounds.top;
        containerParams.leftMargin = bounds.left;
        this.anchorContainer.setLayoutParams(containerParams);
        // The container's anchor bounds are given relative to the container itself through the
        // inherited toRelativeBounds.
        this.anchorContainer.setAnchorBounds(toRelativeBounds(bounds, getContentView()));
    }

    @Override
    public void onAnchorClick() {
        // Clicks are dropped unless the view is clickable and an event listener is set.
        if (this.clickable && this.eventListener != null) {
            this.eventListener.onEvent("anchorClick");
        }
    }

    @Override
    public void hide() {
        // The base hide only marks the view invisible; this override also removes the container
        // from layout and stops the ripple animation.
        super.hide();
        this.anchorContainer.setVisibility(View.GONE);
        this.rippleView.stopRipple();
    }

    @Override
    public void show() {
        super.show();
        // The ripple start is posted so it runs on a later pass, after the visibility change.
        this.anchorContainer.setVisibility(View.VISIBLE);
        this.rippleView.post(new Runnable() {
            @Override
            public void run() {
                BeaconAssistView.this.rippleView.startRipple();
            }
        });
    }

    @Override
    public View getContentView() {
        return this.anchorContainer;
    }

    /**
     * The ripple must be created before initRipple, which colours it and reads its size through
     * getContext. The ripple is hidden through setVisible before the anchor is set up.
     */
    public void init(Activity activity, String tag) {
        this.anchorContainer = new AnchorContainer(getContext());
        this.rippleView = new RippleView(getContext());
        this.anchorContainer.addView(this.rippleView);
        this.anchorContainer.setOnAnchorClickListener(this);
        setVisible(false);
        initAnchor();
        initRipple();
        DensityUtils.applyTag(this.rippleView, tag);
    }

    @Override
    public void applyStyle(Style style) {
        // A null style leaves colour, size and timings unchanged.
        if (style != null) {
            setRippleColor(style.bgColor);
            ExtraProps extraProps = getExtraProps();
            if (extraProps != null) {
                // A missing or non-positive prop falls back to 18 dp. With no extra props at all,
                // the current size is kept and only the colour and timings change.
                int rippleSizeDp = extraProps.getIntProp("beaconRippleSize");
                if (rippleSizeDp <= 0) {
                    rippleSizeDp = 18;
                }
                this.rippleSize = DensityUtils.dpToPxInt(getContext(), rippleSizeDp);
            }
            this.rippleView.setWidth(this.rippleSize);
            this.rippleView.setAnimationTime(2500);
            this.rippleView.setDelayTime(350);
        }
    }

    /**
     * Beacons take no action on dismiss settings.
     */
    @Override
    public void onDismiss(DismissAction dismissAction) {
    }
}
