/*
 * Supplies a WorkScheduler through dependency injection. get() resolves a Context, EventStore,
 * SchedulerConfig and Clock from their providers and passes them to provideUploader.
 * provideUploader delegates construction to UploaderModule.uploader and throws rather than return
 * null.
 */
package app.scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

public final class UploaderFactory implements Factory<WorkScheduler>
{
    /**
     * All four providers are read only in get(), and Java evaluates the arguments left to right in
     * this declaration order.
     */
    private final Provider<Context> contextProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<SchedulerConfig> configProvider;
    private final Provider<Clock> clockProvider;

    public UploaderFactory(
            Provider<Context> contextProvider,
            Provider<EventStore> eventStoreProvider,
            Provider<SchedulerConfig> configProvider,
      Provider<Clock> clockProvider)
    {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.configProvider = configProvider;
        this.clockProvider = clockProvider;
    }

    public static UploaderFactory newInstance(
            Provider<Context> contextProvider,
            Provider<EventStore> eventStoreProvider,
            Provider<SchedulerConfig> configProvider,
      Provider<Clock> clockProvider) {
        return new UploaderFactory(
                contextProvider, eventStoreProvider, configProvider, clockProvider);
    }

    /**
     * Static, so the dependencies can be passed in directly without building a factory.
     */
    public static WorkScheduler provideUploader(
            Context applicationContext,
            EventStore eventStore,
            SchedulerConfig config,
      Clock clock)
    {
        // Preconditions.checkNotNull throws with this message when the module returns null, so
        // callers of get() never receive null.
        return Preconditions.checkNotNull(
            UploaderModule.uploader(applicationContext, eventStore, config, clock),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // This factory caches nothing, so each get() calls provideUploader again with freshly
        // resolved values.
        return provideUploader(
            contextProvider.get(), eventStoreProvider.get(), configProvider.get(),
            clockProvider.get());
    }
}
