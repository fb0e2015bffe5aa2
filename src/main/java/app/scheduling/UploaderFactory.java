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
     * creationContextProvider supplies the EventStore and uploaderProvider the SchedulingConfig.
     * get() depends on this positional order.
     */
    private final Provider<Context> contextProvider;
    private final Provider<EventStore> creationContextProvider;
    private final Provider<SchedulerConfig> uploaderProvider;
    private final Provider<Clock> clockProvider;

    public UploaderFactory(
            Provider<Context> contextProvider,
            Provider<EventStore> creationContextProvider,
            Provider<SchedulerConfig> uploaderProvider,
      Provider<Clock> clockProvider)
    {
        this.contextProvider = contextProvider;
        this.creationContextProvider = creationContextProvider;
        this.uploaderProvider = uploaderProvider;
        this.clockProvider = clockProvider;
    }

    public static UploaderFactory newInstance(
            Provider<Context> contextProvider,
            Provider<EventStore> creationContextProvider,
            Provider<SchedulerConfig> uploaderProvider,
      Provider<Clock> clockProvider) {
        return new UploaderFactory(
                contextProvider, creationContextProvider, uploaderProvider, clockProvider);
    }

    public static WorkScheduler provideUploader(
            Context applicationContext,
            EventStore eventStore,
            SchedulerConfig config,
      Clock clock)
    {
        // If UploaderModule.uploader returns null, this fails at once with this message.
        return Preconditions.checkNotNull(
            UploaderModule.uploader(applicationContext, eventStore, config, clock),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // Every call queries all providers and builds a new Uploader. The argument order must
        // match provideUploader.
        return provideUploader(
            contextProvider.get(), creationContextProvider.get(), uploaderProvider.get(),
            clockProvider.get());
    }
}
