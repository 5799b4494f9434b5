/*
 * A prompt state-change listener that ignores its host and does nothing when the prompt state
 * changes.
 */
package app.grib;

public class EmptyTapListener
    implements uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptStateChangeListener
{

    public EmptyTapListener(FabPromptHelper host)
    {
    }

    @Override
    public void onPromptStateChanged(uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt source, int index)
    {
    }
}
