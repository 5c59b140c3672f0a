package is.leap.android.aui.assist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.util.StringUtils;

import java.util.List;

/**
 * The round icon shown beside an assist when the icon setting is enabled: its colour and its page.
 */
public class ControlsView extends FrameLayout {

    private final ContentView iconContent;

    private ControlsView(Context context) {
        super(context);
        iconContent = new ContentView(context);
        addView(iconContent);
    }

    public static ControlsView create(Context context) {
        return new ControlsView(context);
    }

    /**
     * A 48dp square, gone until refreshed. Needs FrameLayout params from its parent.
     */
    public void initialize() {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = params.height = DensityUtils.dpToPxInt(getContext(), 48);
        setLayoutParams(params);
        setVisibility(GONE);
    }

    public void refresh() {
        setVisibility(VISIBLE);
    }

    /**
     * contentUrls are the files the page needs; the page loads them itself.
     */
    public void bind(String bgColor, String htmlUrl, List<String> contentUrls) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor(bgColor));
        setBackground(background);
        if (StringUtils.isNotNullAndNotEmpty(htmlUrl)) iconContent.load(AssistInfo.getHtmlUrl(htmlUrl));
    }
}
