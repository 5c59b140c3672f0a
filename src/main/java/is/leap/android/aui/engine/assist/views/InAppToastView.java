/*
 * Shows a small toast card whose centre is placed on a chosen point of a reference rectangle, and
 * scales it in and out. init builds a CornerView holding a centred ContentView, registers the
 * content with the base class, runs the base setup and overlay, and then configure sets the
 * background and a default height. resizeHeight stores the size that layoutAnchored later uses
 * both as the card size and for the half-size offsets. animateIn and animateOut scale the card
 * between 0 and 1.
 */
package is.leap.android.aui.engine.assist.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.assist.content.widgets.CornerView;
import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.utils.AnimatorUtils;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class InAppToastView extends BaseDismissView {

    /**
     * The last width and height given to resizeHeight, read by layoutAnchored.
     */
    private int width;
    private int height;

    private CornerView card;
    private ContentView content;

    public InAppToastView(Activity activity, View anchorView, String tag) {
        super(activity, anchorView);
        init(activity, tag);
    }

    /**
     * Does nothing; dismiss actions are not handled by the toast.
     */
    @Override
    public void onDismissAction(DismissAction action) {

    }


    /**
     * Runs last in init. Height is 16dp until resizeHeight replaces it, and width stays 0 until then.
     */
    private void configure() {
        card.setAlpha(1);
        // A fixed background colour that applies until a style changes the card.
        card.setBackgroundColor(Color.parseColor("#109A0D"));
        height = DensityUtils.dpToPxInt(getContext(), 16);
    }

    /**
     * Both animations call this so the card can be seen while it scales.
     */
    private void showViews() {
        card.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
    }

    @Override
    public View getContentView() {
        return card;
    }

    @Override
    public void layoutAnchored(Rect screenRect, Rect refRect, String pos) {
        super.layoutAnchored(screenRect, refRect, pos);
        // The base layout can leave visible false, and then the card's params are left as they
        // were.
        if (!visible) return;
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        params.width = width;
        params.height = height;
        // A null pos falls back to "bottom_center". An unknown pos matches no case, so the width
        // and height change but the margins keep their old values.
        if (pos == null)
            pos = "bottom_center";

        // centre the card on the requested point of the reference rect
        if (StringUtils.isNotNullAndNotEmpty(pos)) {
            switch (pos) {
                case "top":
                case "top_center":
                    // Each case puts the card's centre on a point of refRect. For example, with a
                    // 200x80 card, refRect.top 400 and centerX 540, "top" gives topMargin 360 and
                    // leftMargin 440. Near a screen edge the margins can go negative.
                    params.topMargin = refRect.top - height / 2;
                    params.leftMargin = refRect.centerX() - width / 2;
                    break;
                case "bottom":
                case "bottom_center":
                    params.topMargin = refRect.bottom - height / 2;
                    params.leftMargin = refRect.centerX() - width / 2;
                    break;
                // Plain "left" and "right" act like the top corners; only the "_center" forms use
                // refRect.centerY().
                case "left":
                case "top_left":
                    params.topMargin = refRect.top - height / 2;
                    params.leftMargin = refRect.left - width / 2;
                    break;
                case "right":
                case "top_right":
                    params.topMargin = refRect.top - height / 2;
                    params.leftMargin = refRect.right - width / 2;
                    break;
                case "bottom_left":
                    params.topMargin = refRect.bottom - height / 2;
                    params.leftMargin = refRect.left - width / 2;
                    break;
                case "bottom_right":
                    params.topMargin = refRect.bottom - height / 2;
                    params.leftMargin = refRect.right - width / 2;
                    break;
                case "left_center":
                    params.topMargin = refRect.centerY() - height / 2;
                    params.leftMargin = refRect.left - width / 2;
                    break;
                case "right_center":
                    params.topMargin = refRect.centerY() - height / 2;
                    params.leftMargin = refRect.right - width / 2;
                    break;
                case "center":
                    params.topMargin = refRect.centerY() - height / 2;
                    params.leftMargin = refRect.centerX() - width / 2;
                    break;
            }
        }
        // Applied even when no case matched, so the new size still takes effect.
        card.setLayoutParams(params);
    }

    @Override
    void resizeHeight(int width, int height) {
        this.width = width;
        this.height = height;
        // The content gets the same size as the card.
        content.setContentSize(width, height);
        LayoutParams params = (LayoutParams) card.getLayoutParams();
        // The card can have no params yet if it has not been added to a parent, so new ones are
        // made at the stored size.
        if (params == null) {
            params = new LayoutParams(this.width, this.height);
        } else {
            params.width = this.width;
            params.height = this.height;
        }
        card.setLayoutParams(params);
    }

    public void init(Activity activity, String tag) {
        createViews(getContext());
        DensityUtils.applyTag(card, tag);
        // content exists only after createViews, so this must come after it.
        setContentLayer(content);
        setupLayout();
        setVisible(false);
        initOverlay();
        configure();
    }

    @Override
    public void applyStyle(Style style) {
        // super runs even for a null style; only the card-specific styling is skipped.
        super.applyStyle(style);
        if (style == null) return;
        // A strokeColor that Color.parseColor cannot parse throws here.
        card.setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
        float cornerRadius = resolveCornerRadius(style, 4);
        card.setCornerRadius(cornerRadius);
        float elevation = resolveElevation(style, 0);
        // Elevation is set only on Lollipop and later, with a default of 0 when the style gives
        // none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            card.setElevation(elevation);
        }
    }

    @Override
    public void animateIn(final AnimationEndListener listener) {
        showViews();
        // The scale is set to 0 first so the first frame doesn't show the card at full size, and
        // it is forced back to exactly 1 when the animation ends.
        card.setScaleX(0);
        card.setScaleY(0);
        Animator set = AnimatorUtils.scale(card, 0, 1, 0, 1, 40,
                null, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card.setScaleX(1);
                        card.setScaleY(1);
                        if (listener != null) listener.onAnimationEnd(animation);
                    }
                });
        set.start();
    }

    @Override
    public void animateOut(final AnimationEndListener listener) {
        showViews();
        // The card ends at scale 0 with its visibility unchanged, so it is hidden only by its
        // scale.
        card.setScaleX(1);
        card.setScaleY(1);
        Animator set = AnimatorUtils.scale(card, 1, 0, 1, 0, 40,
                null, 0, new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        card.setScaleX(0);
                        card.setScaleY(0);
                        if (listener != null) listener.onAnimationEnd(animation);
                    }
                });
        set.start();
    }

    public void createViews(Context context) {
        card = new CornerView(context);
        content = new ContentView(context);
        card.addView(content);
        // The cast relies on card.addView having given content FrameLayout params. Centring them
        // keeps the content in the middle of the card.
        LayoutParams params = (LayoutParams) content.getLayoutParams();
        params.gravity = Gravity.CENTER;
        content.setLayoutParams(params);
    }
}
