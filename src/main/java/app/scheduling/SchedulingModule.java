package app.scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

public final class SchedulingModule
{
    private SchedulingModule() {
    }

    /** The runtime's default backoff per priority, timed by the given clock. */
    static SchedulerConfig config(Clock clock)
    {
        return SchedulerConfig.getDefault(clock);
    }
}
