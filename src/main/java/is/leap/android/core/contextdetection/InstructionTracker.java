package is.leap.android.core.contextdetection;

/**
 * The flow step whose instruction is on screen. The step is complete when the UI says so, or when
 * the activity pauses after the user acted on it (the action led away from the screen).
 */
public class InstructionTracker {
    private final LeapConfigReader configReader;
    private Runnable onStepComplete;
    private String stepId;
    private boolean actionTaken;

    public InstructionTracker(LeapConfigReader configReader) {
        this.configReader = configReader;
    }

    public void setOnStepComplete(Runnable onStepComplete) {
        this.onStepComplete = onStepComplete;
    }

    public void onShown(String stepId) {
        this.stepId = stepId;
        actionTaken = false;
    }

    public String getStepInfo() {
        return stepId == null ? null : stepId + "@" + configReader.getContextInfo();
    }

    public void pause() {
        if (actionTaken) {
            onInstructionComplete();
        }
    }

    public void onActionTaken() {
        actionTaken = stepId != null;
    }

    public void reset() {
        stepId = null;
        actionTaken = false;
    }

    public void onInstructionComplete() {
        if (stepId == null) {
            return;
        }
        reset();
        if (onStepComplete != null) {
            onStepComplete.run();
        }
    }
}
