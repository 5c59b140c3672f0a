/*
 * Coordinates context detection, flows, assists and analytics: lifecycle callbacks, UI events and
 * config-store notifications all arrive here and are routed to the context detector, the flow and
 * assist trackers and the analytics sink. The constructor builds each collaborator and hands
 * several of them this manager as their listener, so they call back into it. Config comes first:
 * onLeapStart either reuses a cached project and calls onConfigReady directly or fetches config,
 * and onConfigReady marks Leap active and may start detection on the current activity. Shared
 * values are read from static LeapCoreCache fields throughout. Activity resume and pause bracket a
 * time-spent measurement kept in lastActivityTimestamp.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;
import android.util.Pair;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.analytics.AnchorPolicy;
import is.leap.android.core.analytics.UsageTracker;
import is.leap.android.core.analytics.events.ContextEventBus;
import is.leap.android.core.contextdetection.detector.ContextDetector;
import is.leap.android.core.contextdetection.detector.DetectorListener;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.config.ConfigStore;
import is.leap.android.core.data.model.ConfigGroup;
import is.leap.android.core.data.model.DiscoveryContext;
import is.leap.android.core.data.model.FlowDefinition;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.WebContentAction;
import is.leap.android.core.util.ConfigParser;
import is.leap.android.core.util.StringUtils;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class LeapContextManager implements UIContextContract.UIListener, ActivityLifecycleHandler, ContextLifecycleCallbacks, ContextEventBus.ContextEventListener, DetectorListener, ConfigStore.ConfigChangeListener, DiscoveryController {
	private static final String TAG = "is.leap.android.core.contextdetection.c";

	private final AppExecutors executors;
	/* flows */
	private final AssistTracker flowManager;
	private final FlowSessionStore flowSession;
	private final LeapConfigReader configReader;
	private final InstructionTracker instructionTracker;
	/* assist */
	private final AssistActionTracker assistTracker;
	/* analytics */
	private final AnalyticsEventSink analyticsSink;
	/* config */
	private final ConfigStore configStore;
	/* disable */
	private final LeapDisableHandler disableHandler;
	/* context detection */
	private final ContextDetector contextDetector;

	/* others */
	private UIContextContract.ContextListener contextListener;
	/**
	 * Set by onLeapStart and cleared by onLeapStop; onActivityPause persists the accumulated time
	 * spent only while it is true.
	 */
	private boolean isForeground = false;
	// time of the last resume; replaced by the elapsed seconds on pause
	private long lastActivityTimestamp = -1;

	/**
	 * Order matters: the instruction tracker needs the config reader, and the context detector
	 * needs the flow manager, session store, config reader and both trackers, so those are created
	 * before it.
	 */
	public LeapContextManager(AppExecutors executors, ConfigStore configStore) {
		this.executors = executors;
		this.configStore = configStore;
		flowManager = new AssistTracker(this);
		flowSession = new FlowSessionStore();
		configReader = new LeapConfigReader(this);
		instructionTracker = new InstructionTracker(configReader);
		assistTracker = new AssistActionTracker(this);
		analyticsSink = new UsageTracker(executors.bgThread());
		contextDetector = new ContextDetector(executors, this.flowManager, flowSession, configReader, instructionTracker, assistTracker, this);
		disableHandler = new LeapDisableHandler(this.flowManager);
		// The bus receives this manager as its context event listener and is not kept in a field.
		new ContextEventBus(this);
	}

	/**
	 * Reports an assist instruction as visible, tagged with the assist trigger info; a null
	 * instruction sends nothing.
	 */
	private void trackInstructionEvent(FlowSession flowSession, Instruction instruction) {
		if (instruction == null) {
			return;
		}
		analyticsSink.trackAssistInstructionVisible(flowSession, LeapCoreCache.audioLocale, assistTracker.getTriggerInfo(), instruction.uniqueId);
	}

	/**
	 * Outside a sub-flow the given session is sent as is and flow name, session id and config
	 * source go out null; inside a sub-flow those three are taken from the given session, and the
	 * session reported is the one cached for the current utterance id.
	 */
	private void trackFlowEvent(FlowSession session, String action, String data) {
		String currentFlowUtteranceId = flowSession.getUtteranceId();
		String currentFlowName = null;
		String currentSessionId = null;
		String currentConfigSource = null;
		// This local shadows the flowSession field, so the session store is reached through
		// this.flowSession below.
		FlowSession flowSession = session;
		if (flowManager.isInSubFlow()) {
			currentFlowName = session.flowName;
			currentSessionId = session.sessionId;
			currentConfigSource = session.configSource;
			flowSession = LeapCoreCache.getFlowSession(currentFlowUtteranceId);
		}

		analyticsSink.trackFlowAction(currentFlowName, currentSessionId, currentConfigSource, flowSession, configReader.getContextInfo(),
				instructionTracker.getStepInfo(), LeapCoreCache.audioLocale, action, data,
				this.flowSession.getStepId(), currentFlowUtteranceId);
	}

	/**
	 * Receives sub-flow fields already resolved by onInstructionVisible and adds context and step
	 * info; a null instruction sends nothing.
	 */
	private void trackFlowInstructionEvent(String currentFlowName, String currentSessionId, String currentConfigSource, FlowSession currentFlowSession,
										   Instruction instruction, String stepId, String currentFlowUtteranceId) {
		if (instruction == null) {
			return;
		}
		analyticsSink.trackFlowInstructionVisible(currentFlowName, currentSessionId, currentConfigSource, currentFlowSession, LeapCoreCache.audioLocale, configReader.getContextInfo(), instructionTracker.getStepInfo(), instruction.uniqueId, stepId, currentFlowUtteranceId);
	}

	/**
	 * Reports a discovery instruction as shown; unlike the flow variant, no context or step info
	 * is attached.
	 */
	private void trackInstructionShown(FlowSession flowSession, Instruction instruction) {
		if (instruction == null) {
			return;
		}
		analyticsSink.trackDiscoveryInstructionVisible(flowSession, LeapCoreCache.audioLocale, instruction.uniqueId);
	}

	private void detectContextOn(Activity activity) {
		contextDetector.detect(activity);
	}

	/**
	 * Context is reset only when the picker was dismissed from the flow menu or the icon options;
	 * for any other source, null included, detection reruns on the current activity with the
	 * existing context.
	 */
	private void refreshContextDetection(String from) {
		if ("fromFlowMenu".equals(from) || "fromIconOptions".equals(from)) {
			contextDetector.resetContext();
		}
		detectContextOn(LeapCoreInternal.getCurrentActivity());
	}

	private Set<String> getDiscoveredFlowNames() {
		return flowManager.getFlowNames();
	}

	/* lifecycle callback */
	@Override
	public void onActivityStart(final Activity activity) {
		// Detection start is queued on the main-thread executor rather than run inside this
		// callback.
		executors.mainThread().post(new Runnable() {
			@Override
			public void run() {
				contextDetector.startDetection(activity, true);
			}
		});
	}

	/**
	 * The same listener is given to the detector so both notify one UI listener; onActivityPause
	 * and onConfigReady use it without a null check, so it must be set before they run.
	 */
	public void setContextListener(UIContextContract.ContextListener contextListener) {
		this.contextListener = contextListener;
		contextDetector.setContextListener(contextListener);
	}

	/**
	 * Events are attributed to the flow session if one exists, otherwise to the assist session.
	 */
	@Override
	public void onContextEvent(String event) {
		FlowSession flowSession = flowManager.getFlowSession();
		if (flowSession == null) { // assist
			flowSession = assistTracker.getSession();
		}
		analyticsSink.trackContextEvent(flowSession, event, LeapCoreCache.apiKey,
				LeapCoreCache.clientId, LeapCoreCache.sessionId,
				LeapCoreCache.sdkVersion, LeapCoreCache.auiSdkVersion, LeapCoreCache.deviceInfo);
	}

	/**
	 * An anchorClick key is handled first and always returns: it is reported as an anchor click
	 * only when the instruction's assist info says an anchor click dismisses it. A null or empty
	 * key is ignored, and among other keys only the four close gestures are logged.
	 */
	public void handleAnchorDismiss(String source, Instruction instruction, FlowSession flowSession, String key) {
		if ("anchorClick".equals(key)) {
			if (instruction != null && instruction.assistInfo != null && AnchorPolicy.shouldDismissOnAnchorClick(instruction.assistInfo.type, instruction.assistInfo.highlightAnchor, instruction.assistInfo.isDismissibleOnAnchorClick())) {
				onAnchorClick(source);
			}
			return;
		}
		if (StringUtils.isNullOrEmpty(key)) {
			return;
		}
		switch (key) {
			case "crossClick":
			case "outsideAnchorClick":
			case "outsideClick":
			case "swipeToDismiss":
				// An assist close goes straight to analytics; a flow close goes through
				// trackFlowEvent so sub-flow fields are resolved; any other source logs nothing.
				if ("assist".equals(source)) {
					analyticsSink.trackAssistAction(flowSession, LeapCoreCache.audioLocale, "close", null);
				} else if ("flow".equals(source)) {
					trackFlowEvent(flowSession, "close", null);
				}
				break;
		}
	}

	@Override
	public void onSessionEvent(String sessionStatus, FlowSession session) {
		// A null session is still reported; only a non-null session that says it is not trackable
		// is skipped.
		if(session != null && !session.isTrackable())
			return;
		analyticsSink.trackSessionEvent(session, LeapCoreCache.audioLocale, sessionStatus);
	}

	@Override
	public void onDeepLinkAction(String sessionId, String configurationID, String sessionStatus) {
		// Status and ids are sent as two separate events; parameter names differ from the
		// interface but positions match: id, configuration id, status.
		analyticsSink.trackDeepLinkStatus(sessionStatus);
		analyticsSink.trackDeepLink(sessionId, configurationID);
	}

	@Override
	public void onConfigLoaded(boolean success, String source) {
		contextDetector.pauseDetection();
		LeapCoreCache.fileDownloadStatusMap.clear();
		LeapCoreCache.contextAliasDownloadStatus.clear();
		if ("DEFAULT".equals(source) && success) {
			return;
		}
		if (this.contextListener != null) {
			this.contextListener.onLeapContextEvent("configUpdate");
		}
		this.contextDetector.resetContext();
		this.contextDetector.clearVisuals();
	}

	@Override
	public boolean isStaticFlowActive() {
		FlowSession flowSession = null;
		if (flowManager.isInSubFlow()) {
			flowSession = this.flowSession.getSession();
		} else {
			flowSession = flowManager.getFlowSession();
		}
		boolean staticFlowActive = false;
		if (flowSession != null) {
			staticFlowActive = "STATIC_FLOW".equals(flowSession.type);
		}
		return staticFlowActive;
	}

	@Override
	public void onFlowCompleted() {
		LeapLogger.verbose(TAG + " onFlowCompleted");
		if (contextListener != null) {
			contextListener.onLeapContextEvent("onSuccess");
		}

		FlowSession flowSession = this.flowManager.getFlowSession();
		String flowUtteranceId = this.flowSession.getUtteranceId();
		String flowName = null;
		String sessionId = null;
		String configSource = null;
		FlowSession currentFlowSession = flowSession;
		if (this.flowManager.isInSubFlow()) {
			flowName = flowSession.flowName;
			sessionId = flowSession.sessionId;
			configSource = flowSession.configSource;
			currentFlowSession = LeapCoreCache.getFlowSession(flowUtteranceId);
		}
		analyticsSink.trackFlowCompleted(flowName, sessionId, configSource, currentFlowSession, LeapCoreCache.audioLocale, this.flowSession.getStepId(), flowUtteranceId);
		this.flowManager.onFlowCompleted();
		contextDetector.resetContext();
		contextDetector.clearVisuals();
		this.flowSession.clear();
		configReader.reset();
	}

	@Override
	public void onActivityPause(Activity activity) {
		// Example: resume at 10000 ms and pause at 25500 ms gives (25500 - 10000) / 1000 = 15, the
		// half second lost to integer division.
		long now = System.currentTimeMillis();
		lastActivityTimestamp = (now - lastActivityTimestamp) / 1000;

		// Time spent is accumulated on every pause but saved only while Leap is in the foreground.
		LeapCoreCache.updateTimeSpent(lastActivityTimestamp);
		if (isForeground) {
			LeapCoreCache.saveTimeSpent();
		}

		// Everything below needs Leap marked active by onConfigReady; before that, or after
		// onLeapStop, only time spent is recorded.
		if (!LeapCoreCache.isLeapActive) {
			return;
		}
		LeapLogger.info(TAG + " onActivityPause");
		// Buffered analytics are flushed on each active pause, before detection is paused.
		analyticsSink.flushEvents(LeapCoreCache.apiKey, LeapCoreCache.clientId);
		contextDetector.pauseDetection();
		// Instruction progress is paused only when the UI is not in discovery.
		if (!contextListener.isInDiscovery()) {
			instructionTracker.pause();
		}
		// The listener is read again when the task runs on the main thread, hence the null check
		// here.
		executors.mainThread().post(new Runnable() {
			@Override
			public void run() {
				if (contextListener != null) {
					contextListener.onActivityPause();
				}
			}
		});
	}

	@Override
	public void onAnchorClick(String from) {
		if ("assist".equals(from)) {
			analyticsSink.trackAssistAction(assistTracker.getSession(), LeapCoreCache.audioLocale, "anchor_click", null);
		} else if ("flow".equals(from)) {
			trackFlowEvent(this.flowManager.getFlowSession(), "anchor_click", null);
		}
	}

	@Override
	public void onConfigRejected() {
		String projectKey = configStore.getProjectDeploymentId();
		if (StringUtils.isNotNullAndNotEmpty(projectKey)) {
			LeapLogger.debug("Deleting leap config, for: " + projectKey);
			LeapCoreInternal.getSharedPref().clearProjectIdConfig(projectKey);
		} else {
			LeapLogger.debug("Deleting leap config");
			LeapCoreInternal.getSharedPref().clearLeapConfig();
		}
	}

	@Override
	public void onAssistStopped() {
		// Prefers the flow session and falls back to the assist session, as onContextEvent does.
		FlowSession flowSession = this.flowManager.getFlowSession();
		if (flowSession == null) { // assist
			flowSession = assistTracker.getSession();
		}
		analyticsSink.trackAssistStopped(flowSession, LeapCoreCache.apiKey, LeapCoreCache.clientId);
	}

	@Override
	public void onLeapStart() {
		isForeground = true;
		if (this.configStore == null) {
			return;
		}
		if (this.configStore.isCachedProject()) {
			LeapLogger.info("ProjectExist");
			// Passing success false means onConfigLoaded never takes its early return, so the
			// configUpdate notice and reset always happen here.
			this.onConfigLoaded(false, "LINK");
			this.configStore.isConfigMissing();
			String projectKey = this.configStore.getProjectDeploymentId();
			LeapCoreCache.setProjectConfig(this.configStore.getProjectId(), projectKey);
			LeapCoreCache.setActiveDeploymentId(projectKey);
			this.onConfigReady();
		} else {
			this.configStore.fetchConfig(new MainThreadConfigListener(executors.mainThread(), this));
		}
	}

	@Override
	public void onLeapStop() {
		LeapCoreCache.isLeapActive = false;

		isForeground = false;
		this.contextDetector.pauseDetection();
		this.contextDetector.stopDetection();
		this.contextDetector.clearVisuals();

		this.configStore.reset();
	}

	@Override
	public void onConfigReady() {
		if(!LeapCoreCache.isLeapEnabled) {
			return;
		}
		LeapLogger.debug(TAG + " onConfigFetched");
		if (this.configStore.hasProjectId()) {
			String projectKey = this.configStore.getProjectDeploymentId();
			int projectId = LeapCoreCache.getProjectId(projectKey);
			if (projectId != -1) {
				this.contextListener.resetPastUserExpForProject(projectId);
				this.flowManager.resetForProject(projectId);
			}

			int groupId = LeapCoreCache.getAssistGroupId(projectKey);
			if (groupId != -1) {
				assistTracker.setProjectId(groupId);
			}
		}
		LeapCoreCache.isLeapActive = true;
		assistTracker.setAssists(LeapCoreCache.assists);
		flowManager.setDiscoveries(LeapCoreCache.discoveries);
		// A flow project turns on sub-flow mode and auto-starts its discovery; if none is cached,
		// no context or locale codes are set but null is still passed on.
		if (this.configStore.isFlowProject()) {
			LeapCoreCache.isSubFlowMode = true;
			int discoveryId = LeapCoreCache.getProjectId(this.configStore.getProjectDeploymentId());
			LeapFlowDiscovery flowDiscovery = LeapCoreCache.getFlowDiscovery(discoveryId);
			DiscoveryContext discoveryContext = LeapCoreCache.getDiscoveryContext(this.configStore.getProjectId());
			if (flowDiscovery != null) {
				flowDiscovery.setContext(discoveryContext);
				LeapCoreCache.setLocaleCodes(flowDiscovery.localeCodes);
			}
			flowManager.setFlowDiscovery(flowDiscovery);
			this.contextListener.onSubFlowAutoStart(flowDiscovery);
		}
		// Captured before configStore.reset so the check below sees the pre-reset value.
		boolean isFlowProject = this.configStore.isFlowProject();
		this.configStore.reset();
		if(this.contextListener != null){
			this.contextListener.onConfigFetched(LeapCoreCache.soundsMap, LeapCoreCache.auiContent, LeapCoreCache.languageSettings, LeapCoreCache.headlineImageUrls, getDiscoveredFlowNames());
		}
		LeapCoreCache.applyConfig(LeapCoreCache.leapConfig);
		// Detection starts here only outside preview mode and for non-flow projects; a flow
		// project went through onSubFlowAutoStart above instead.
		if(!LeapCoreCache.isPreviewModeON && !isFlowProject) {
			Activity activity = LeapCoreInternal.getCurrentActivity();
			if (activity != null) {
				detectContextOn(activity);
			}
		}
	}
	/* end lifecycle callback */

	/* ui listener */
	@Override
	public void onAction(String action, Object data) {
		if (action == null) {
			return;
		}
		switch (action) {
			case "disableAssistantClickEvent":
				contextDetector.disableTriggers();
				break;
			case "changeLangClickedEvent":
				contextDetector.disableTriggers();
				contextDetector.pauseDetection();
				break;
			case "langSelectedFromSettingEvent":
				contextDetector.resetContext();
				detectContextOn(LeapCoreInternal.getCurrentActivity());
				break;
			case "langOptionDismissed":
				// Here data must be a String or null naming where the picker was opened.
				this.refreshContextDetection((String)data);
				break;
			case "disableAssistantVisible":
				// Here data must be a Boolean; the unboxing cast throws on null or another type.
				if(!(Boolean)data) {
					contextDetector.resetContext();
					detectContextOn(LeapCoreInternal.getCurrentActivity());
				} else {
					contextDetector.disableTriggers();
					contextDetector.pauseDetection();
				}
				break;
		}
	}

	@Override
	public void onActionTaken(String from, Pair<String, String> eventAndProperties) {
		if (StringUtils.isNullOrEmpty(from)) {
			return;
		}
		switch (from) {
			case "flow": // flows correspond to default
				trackFlowEvent(flowManager.getFlowSession(), eventAndProperties.first, eventAndProperties.second);
				instructionTracker.onActionTaken();
				break;
			case "assist":
				analyticsSink.trackAssistAction(assistTracker.getSession(), LeapCoreCache.audioLocale, eventAndProperties.first, eventAndProperties.second);
				assistTracker.onActionTaken();
				break;
			case "discovery":
				flowManager.markDiscoverySeen();
				break;
		}
	}

	@Override
	public void onActivityResume(final Activity activity) {
		lastActivityTimestamp = System.currentTimeMillis();

		LeapLogger.info(TAG + " onActivityResume");
		executors.mainThread().post(new Runnable() {
			@Override
			public void run() {
				if (contextListener != null) {
					contextListener.onActivityResume(activity);
				}
				if (!LeapCoreCache.isLeapActive) {
					return;
				}
				contextDetector.resetContext();
				detectContextOn(activity);
			}
		});
	}

	@Override
	public void onAssistActionTaken(String from, Instruction instruction, String event) {
		if ("flow".equals(from)) {
			handleAnchorDismiss(from, instruction, flowManager.getFlowSession(), event);
			instructionTracker.onActionTaken();
		} else {
			handleAnchorDismiss(from, instruction, assistTracker.getSession(), event);
			assistTracker.onActionTaken();
		}
	}

	@Override
	public void onAutoFlowStart() {
		flowManager.startAutoFlow();
		analyticsSink.trackDiscoveryFlowStarted(flowManager.getFlowSession(), LeapCoreCache.audioLocale);
	}

	@Override
	public void onDiscoveryOptOut() {
		analyticsSink.trackDiscoveryOptOut(flowManager.getFlowSession(), LeapCoreCache.audioLocale);
		flowManager.optOut();
		analyticsSink.resetDiscoveryState();
	}

	@Override
	public void onEndFlowFromAUI(String from, WebContentAction wcAction) {
		LeapLogger.verbose(TAG + " onEndFlowFromAUI");
		onActionTaken(from, wcAction.getActionEventAndValuePair());
		onStopClicked();
	}

	@Override
	public void onFlowSelectedFromMenu(String entryId) {
		LeapFlowDiscovery flowDiscovery = flowManager.getCurrentDiscovery();
		if (flowDiscovery == null) {
			return;
		}
		String flowName = flowDiscovery.getName();
		analyticsSink.trackDiscoveryFlowStarted(flowManager.getFlowSession(), LeapCoreCache.audioLocale);
		onFlowSelectedFromMenu(entryId, flowName);
		LeapCoreCache.isFlowFromMenu = true;
		detectContextOn(LeapCoreInternal.getCurrentActivity());
	}

	@Override
	public void onFlowSelectedFromMenu(String entryId, String flowName) {
		FlowDefinition flowDefinition = LeapCoreCache.getFlowDefinition(entryId);
		if (flowDefinition == null) {
			return;
		}
		// start of flow
		FlowSession flowSession = flowManager.getFlowSession();
		analyticsSink.trackFlowSelectedFromMenu(flowSession, LeapCoreCache.audioLocale, flowName, entryId);
		FlowSession currentFlowSession = LeapCoreCache.getFlowSession(entryId);
		analyticsSink.trackSubFlowStarted(currentFlowSession, LeapCoreCache.audioLocale, flowSession.flowName, flowSession.sessionId);
		analyticsSink.trackSubFlowSessionStarted(currentFlowSession, LeapCoreCache.audioLocale, flowSession.flowName, flowSession.sessionId);

		configReader.clearContext();
		configReader.clearTriggers();
		contextDetector.prepareForFlow();
		instructionTracker.reset();
		this.flowSession.startFromMenu(flowDefinition, flowName, entryId);
		configReader.setFlowContexts(flowDefinition.contextIds);
	}

	@Override
	public void onFlowStarted(int flowId) {
		FlowDefinition flowDefinition = LeapCoreCache.getFlowDefinitionById(flowId);
		if (flowDefinition == null) {
			return;
		}
		analyticsSink.trackFlowStarted(flowManager.getFlowSession(), LeapCoreCache.audioLocale);
		configReader.clearContext();
		instructionTracker.reset();
		this.flowSession.start(flowDefinition);
		configReader.setFlowContexts(flowDefinition.contextIds);
	}

	@Override
	public void onInstructionComplete(String from, Instruction instruction) {
		if ("flow".equals(from)) {
			instructionTracker.onInstructionComplete();
		} else {
			assistTracker.onInstructionComplete();
		}
	}

	@Override
	public void onInstructionVisible(String from, Instruction instruction) {
		if (StringUtils.isNullOrEmpty(from)) {
			return;
		}
		switch (from) {
			case "flow":
				String flowName = null;
				String sessionId = null;
				String configSource = null;
				FlowSession currentFlowSession = flowManager.getFlowSession();
				// flowSession here is the session store field, since this method declares no local
				// of that name.
				String flowUtteranceId = flowSession.getUtteranceId();
				if (flowManager.isInSubFlow()) {
					flowName = currentFlowSession.flowName;
					sessionId = currentFlowSession.sessionId;
					configSource = currentFlowSession.configSource;
					currentFlowSession = LeapCoreCache.getFlowSession(flowUtteranceId);
				}
				trackFlowInstructionEvent(flowName, sessionId, configSource, currentFlowSession, instruction, flowSession.getStepId(), flowUtteranceId);
				break;
			case "assist":
				trackInstructionEvent(assistTracker.getSession(), instruction);
				break;
			case "discovery":
				trackInstructionShown(flowManager.getFlowSession(), instruction);
				flowManager.markDiscoverySeen();
				break;
		}
	}

	@Override
	public void onLanguageSelected(String name, String code) {
		analyticsSink.trackLanguageSelected(flowManager.getFlowSession(), code, name);
	}

	@Override
	public void onLeapDisabled(int scope) {
		FlowSession flowSession = flowManager.getFlowSession();
		analyticsSink.trackLeapDisabled(flowSession, LeapCoreCache.audioLocale);
		disableHandler.disable(flowSession.flowId, scope);
	}

	@Override
	public void onPreviewConfigReceived(JSONArray configArray) {
		List<ConfigGroup> configGroups = ConfigParser.parse(configArray);
		if (configGroups.isEmpty()) {
			LeapLogger.info("preview config: LeapConfig list empty");
			return;
		}

		ConfigGroup configGroup = ConfigGroup.merge(configGroups);
		LeapSharedPref.getInstance().clearFlowProjectCompleted();
		LeapCoreCache.setLanguageSelected(null);

		// Flushed before apiKey is replaced below, so queued events go out with the previous key.
		analyticsSink.flushEvents(LeapCoreCache.apiKey, LeapCoreCache.clientId);

		LeapCoreCache.applyConfig(configGroup);
		LeapCoreCache.sessionId = StringUtils.getRandomUUID();
		LeapCoreCache.apiKey = LeapSharedPref.getInstance().getLeapApiKey();
		// Enabled before onConfigReady, which returns early when Leap is disabled.
		LeapCoreCache.isLeapEnabled = true;
		// Forgets what is shown, so a previewed assist replaces the one on screen.
		contextDetector.prepareForFlow();
		onConfigReady();
	}

	@Override
	public void onStopClicked() {
		analyticsSink.trackFlowStopped(flowManager.getFlowSession(), LeapCoreCache.audioLocale,
				configReader.getContextInfo(), instructionTracker.getStepInfo());
		contextDetector.resetContext();
		contextDetector.clearVisuals();
		this.flowSession.clear();
		configReader.reset();
	}
	/* end ui listener */
}
