package is.leap.android.core.contextdetection;

/**
 * Asked before a discovery is offered: none is offered while a static flow runs.
 */
public interface DiscoveryController {
    boolean isStaticFlowActive();
}
