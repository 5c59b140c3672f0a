package is.leap.android.aui.assist.content;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import is.leap.android.core.LeapLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView an assist's page shows in. The page reaches it through window.LeapBridge.postMessage
 * with a JSON object: {"type":"resize","width":w,"height":h} (in dp) gives the page's size, any
 * other message goes to the page listener as it is.
 */
public class ContentView extends WebView {

    public interface PageListener {
        void onPageResized(int width, int height);

        void onPageMessage(JSONObject message);
    }

    private PageListener pageListener;
    private View.OnTouchListener touchForwardListener;
    private boolean scrollEnabled = true;

    public ContentView(Context context) {
        this(context, null);
    }

    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        addJavascriptInterface(this, "LeapBridge");
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Page calls arrive off the main thread, so they are handled on it.
     */
    @JavascriptInterface
    public void postMessage(final String json) {
        post(new Runnable() {
            @Override
            public void run() {
                onMessage(json);
            }
        });
    }

    private void onMessage(String json) {
        if (pageListener == null) return;
        try {
            JSONObject message = new JSONObject(json);
            if ("resize".equals(message.optString("type"))) {
                pageListener.onPageResized(message.getInt("width"), message.getInt("height"));
            } else {
                pageListener.onPageMessage(message);
            }
        } catch (JSONException e) {
            LeapLogger.debug("Leap page message dropped: " + e.getMessage());
        }
    }

    /**
     * Inline "base64:" content is shown as it is; any other url is loaded.
     */
    public void load(String url) {
        if (url == null) return;
        if (url.startsWith("base64:")) {
            loadData(url.substring("base64:".length()), "text/html", "base64");
        } else {
            loadUrl(url);
        }
    }

    public void setContentSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        setVerticalScrollBarEnabled(enabled);
        setHorizontalScrollBarEnabled(enabled);
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /**
     * The listener then takes every touch, as if made on this view's parent.
     */
    public void setTouchForwardListener(View.OnTouchListener listener) {
        touchForwardListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchForwardListener != null && getParent() instanceof View) {
            return touchForwardListener.onTouch((View) getParent(), event);
        }
        // Without scrolling a drag is taken and goes nowhere.
        if (!scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
        return super.onTouchEvent(event);
    }
}
