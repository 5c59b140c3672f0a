package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.assist.content.widgets.CornerView;
import is.leap.android.aui.config.DimensionConstants;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.Style;

/**
 * A page in a card over a dimmed screen, with the cross beside the card when the icon is enabled.
 * The card fills the screen until its style or its page sizes it.
 */
public abstract class ModalAssistView extends ContentAssistView {
    private static final int DIM_COLOR = Color.parseColor("#99000000");
    final FrameLayout rootView;
    final View dimView;
    final CornerView cornerView;
    final ContentView contentView;
    final View closeView;

    ModalAssistView(Activity activity, String tag) {
        super(activity, null);
        setTag(tag);
        rootView = new FrameLayout(activity);
        dimView = new View(activity);
        dimView.setBackgroundColor(DIM_COLOR);
        dimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOutsideClick();
            }
        });
        cornerView = new CornerView(activity);
        contentView = new ContentView(activity);
        cornerView.addView(contentView);
        closeView = createCloseView(activity);
        rootView.addView(dimView);
        rootView.addView(cornerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        rootView.addView(closeView, new FrameLayout.LayoutParams(DensityUtils.dpToPxInt(activity, 64), DensityUtils.dpToPxInt(activity, 36)));
        DensityUtils.applyTag(rootView, tag);
        setContentLayer(contentView);
        setupLayout();
        setVisible(false);
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    /**
     * Dim and card shown, page and cross not yet.
     */
    void prepareViews() {
        setVisible(true);
        dimView.setVisibility(View.VISIBLE);
        cornerView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);
        closeView.setVisibility(View.GONE);
    }

    void showContent() {
        contentView.setVisibility(View.VISIBLE);
    }

    void showIcon() {
        closeView.setVisibility(View.VISIBLE);
        refreshIconPosition();
    }

    /**
     * Places the cross against the card: full screen width, its height as set (the screen's when
     * it fills it).
     */
    void refreshIconPosition() {
        int height = cornerView.getLayoutParams().height;
        positionIcon(new Rect(0, 0, DimensionConstants.SCREEN_WIDTH, height > 0 ? height : DimensionConstants.SCREEN_HEIGHT));
    }

    @Override
    public void applyStyle(Style style) {
        if (style == null) return;
        cornerView.setBackgroundColor(Color.parseColor(style.bgColor));
        cornerView.setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
        cornerView.setCornerRadius(resolveCornerRadius(style, 8));
        cornerView.setElevation(resolveElevation(style, 4));
    }
}
