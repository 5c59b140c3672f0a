package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.engine.listeners.AnchorClickListener;
import is.leap.android.aui.ui.assist.view.highlight.HighlightView;
import is.leap.android.aui.ui.assist.view.highlight.LayoutChangeListener;
import is.leap.android.aui.utils.DensityUtils;

/**
 * Dims the screen around the anchor and shows the page describing it above or below the anchor,
 * offset px away, as wide as the screen less 16 dp a side and 120 dp high until the page gives
 * its height; the icon (the cross) sits by the page.
 */
public abstract class BaseHighlightView extends ContentAssistView implements LayoutChangeListener, AnchorClickListener {
    /**
     * Where the page sits against the anchor.
     */
    static final int TOP = 3;
    static final int BOTTOM = 4;
    FrameLayout rootView;
    HighlightView highlightView;
    View iconView;
    int alignment = BOTTOM;
    int offset;
    /**
     * Set by each layout pass: whether the container or the anchor moved.
     */
    boolean needsRefresh;
    private Rect container;
    private Rect highlightBounds;
    private int contentHeight;

    BaseHighlightView(Activity activity, View anchor, String tag) {
        super(activity, anchor);
        setTag(tag);
    }

    /**
     * Builds the views, hidden; the subclass calls it once from its constructor.
     */
    void init(Activity activity, String tag) {
        rootView = new FrameLayout(activity);
        highlightView = new HighlightView(activity);
        highlightView.setLayoutChangeListener(this);
        highlightView.setOnAnchorClickListener(this);
        highlightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOutsideClick();
            }
        });
        rootView.addView(highlightView);
        iconView = createCloseView(activity);
        int iconSize = DensityUtils.dpToPxInt(activity, 36);
        rootView.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize));
        offset = DensityUtils.dpToPxInt(activity, 12);
        contentHeight = DensityUtils.dpToPxInt(activity, 120);
        DensityUtils.applyTag(rootView, tag);
        setContentLayer(highlightView.getLeapWebView());
        setupLayout();
        setVisible(false);
        initAnchor();
    }

    @Override
    public View getContentView() {
        return rootView;
    }

    @Override
    public boolean isAlignable() {
        return true;
    }

    @Override
    void onAlignmentChanged(String alignment) {
        this.alignment = alignment != null && alignment.startsWith("top") ? TOP : BOTTOM;
    }

    /**
     * True once the highlight has been laid out at its anchor.
     */
    boolean getAlignment() {
        return highlightBounds != null;
    }

    void showViews() {
        iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnchorClick() {
        if (clickable) report("anchorClick");
    }

    @Override
    public void layoutAnchored(Rect rect, Rect anchorRect, String alignment) {
        highlightView.setHighlight(rect, anchorRect, assistInfo == null ? null : assistInfo.accessibilityText);
    }

    @Override
    public void onLayoutChanged(Rect container, Rect highlightBounds, String descriptionText) {
        needsRefresh = !highlightBounds.equals(this.highlightBounds) || !container.equals(this.container);
        this.container = new Rect(container);
        this.highlightBounds = new Rect(highlightBounds);
        contentLayer.setContentDescription(descriptionText);
        onRectChanged(descriptionRect());
    }

    /**
     * Called with the page's rect whenever it may have moved.
     */
    protected void onRectChanged(Rect rect) {
    }

    /**
     * Lays the page out offset px from the anchor.
     */
    void setOffset(int offset) {
        this.offset = offset;
        Rect rect = descriptionRect();
        if (rect == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
        params.width = rect.width();
        params.height = rect.height();
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        contentLayer.setLayoutParams(params);
    }

    /**
     * Null until laid out.
     */
    private Rect descriptionRect() {
        if (container == null) return null;
        int margin = DensityUtils.dpToPxInt(getContext(), 16);
        int top = alignment == TOP ? highlightBounds.top - offset - contentHeight : highlightBounds.bottom + offset;
        return new Rect(margin, top, container.width() - margin, top + contentHeight);
    }

    @Override
    void resizeHeight(int width, int height) {
        contentHeight = height;
        setOffset(offset);
        onRectChanged(descriptionRect());
    }
}
