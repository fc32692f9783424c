/*
 * Timer task that raises a ProgressForm's gauge by 2 on each run up to 100, then starts again at
 * 2, as an endless busy animation.
 */
package unnamed;

import java.util.TimerTask;

public final class ProgressTask extends TimerTask
{

    private final ProgressForm owner;

    private int progress = 0;

    public ProgressTask(ProgressForm owner)
    {
        this.owner = owner;
        progress = 0;
    }

    public final void run()
    {
        progress += 2;
        if (progress > 100)
            progress = 100;
        owner.gauge.setValue(progress);
        if (progress >= 100)
            progress = 0;
    }
}
