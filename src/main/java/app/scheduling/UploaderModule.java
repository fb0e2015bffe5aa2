/*
 * Supplies the WorkScheduler that the transport runtime uses to plan uploads of stored events.
 */
package app.scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

public final class UploaderModule
{
    private UploaderModule() {
    }

    /** Uploads are scheduled as JobScheduler jobs (minSdk 21), delayed by the config's backoff. */
    static WorkScheduler uploader(Context context, EventStore eventStore, SchedulerConfig config, Clock clock)
    {
        // The scheduler takes the event store and the backoff config; the clock argument is not
        // passed on.
        return new JobInfoScheduler(context, eventStore, config);
    }
}
