package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import is.leap.android.aui.R;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

import org.json.JSONObject;

/**
 * An assist that shows a page in a content layer: the page's size reaches resizeHeight (in px),
 * its other messages the state listener.
 */
public abstract class ContentAssistView extends AnchorAssistView implements ContentView.PageListener {
    ContentView contentLayer;

    ContentAssistView(Activity activity, View anchor) {
        super(activity, anchor);
    }

    abstract void resizeHeight(int width, int height);

    void setContentLayer(ContentView contentLayer) {
        this.contentLayer = contentLayer;
    }

    /**
     * Hooks the page's messages to this assist.
     */
    void setupLayout() {
        contentLayer.setPageListener(this);
    }

    /**
     * The layer starts see-through, and focus stays with the app.
     */
    void initOverlay() {
        contentLayer.setBackgroundColor(Color.TRANSPARENT);
        contentLayer.setFocusable(false);
    }

    public void loadContent(String url) {
        contentLayer.load(url);
    }

    @Override
    public void onPageResized(int width, int height) {
        resizeHeight(DensityUtils.dpToPxInt(getContext(), width), DensityUtils.dpToPxInt(getContext(), height));
    }

    @Override
    public void onPageMessage(JSONObject message) {
        if (stateListener != null) stateListener.onContentMessage(message);
    }

    /**
     * A click outside the content reports only when the dismiss action allows it.
     */
    void onOutsideClick() {
        if (assistInfo != null && assistInfo.isOutsideDismissible()) report("outsideClick");
    }

    /**
     * The cross: a word in a dark pill, gone until shown; a click reports "crossClick".
     */
    View createCloseView(Context context) {
        TextView closeView = new TextView(context);
        closeView.setText(R.string.leap_close);
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(11);
        closeView.setGravity(Gravity.CENTER);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.DKGRAY);
        pill.setCornerRadius(DensityUtils.dpToPx(context, 18));
        closeView.setBackground(pill);
        closeView.setVisibility(View.GONE);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report("crossClick");
            }
        });
        return closeView;
    }

    @Override
    public void onDismiss(DismissAction dismissAction) {
    }

    /**
     * Without a style (or its elevation) the root gets none.
     */
    @Override
    public void applyStyle(Style style) {
        getContentView().setElevation(resolveElevation(style, 0));
    }

    @Override
    public void layoutAnchored(Rect rect, Rect anchorRect, String alignment) {
    }
}
