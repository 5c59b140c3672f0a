package is.leap.android.core.contextdetection;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DiscoveryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Reads from the config the contexts detection looks for: a running flow's contexts and, while the
 * triggers are on, those of the assists and discoveries. It also keeps the context last shown.
 */
public class LeapConfigReader {
    private final DiscoveryController controller;
    private List<String> flowContexts = Collections.emptyList();
    private boolean triggers = true;
    private DiscoveryContext context;

    public LeapConfigReader(DiscoveryController controller) {
        this.controller = controller;
    }

    public Collection<DiscoveryContext> getContexts() {
        if (LeapCoreCache.leapConfig == null) {
            return Collections.emptyList();
        }
        if (triggers) {
            return LeapCoreCache.leapConfig.contexts.values();
        }
        List<DiscoveryContext> contexts = new ArrayList<>();
        for (String id : flowContexts) {
            DiscoveryContext context = LeapCoreCache.getDiscoveryContext(id);
            if (context != null) contexts.add(context);
        }
        return contexts;
    }

    public boolean hasTriggers() {
        return triggers;
    }

    /**
     * No discovery is offered while a static flow runs.
     */
    public boolean offersDiscoveries(boolean flowRunning) {
        return triggers && !(flowRunning && controller.isStaticFlowActive());
    }

    public void setContext(DiscoveryContext context) {
        this.context = context;
    }

    public String getContextInfo() {
        return context == null ? null : context.id;
    }

    public void reset() {
        flowContexts = Collections.emptyList();
        triggers = true;
        context = null;
    }

    public void clearContext() {
        context = null;
    }

    public void clearTriggers() {
        triggers = false;
    }

    public void setFlowContexts(List<String> contextIds) {
        flowContexts = contextIds;
    }
}
