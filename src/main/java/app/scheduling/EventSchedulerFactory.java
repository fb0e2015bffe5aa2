package app.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Each get() pulls fresh values from the five providers and builds a new EventScheduler.
 */
public final class EventSchedulerFactory implements Factory<EventScheduler>
{
    /**
     * These names don't match the types. contextProvider supplies the Executor,
     * creationContextProvider the Uploader, uploaderProvider the EventStore and clockProvider the
     * Dispatcher.
     */
    private final Provider<Executor> contextProvider;
    private final Provider<BackendRegistry> backendRegistryProvider;
    private final Provider<WorkScheduler> creationContextProvider;
    private final Provider<EventStore> uploaderProvider;
    private final Provider<SynchronizationGuard> clockProvider;

    public EventSchedulerFactory(
        Provider<Executor> contextProvider,
        Provider<BackendRegistry> backendRegistryProvider,
        Provider<WorkScheduler> creationContextProvider,
        Provider<EventStore> uploaderProvider,
        Provider<SynchronizationGuard> clockProvider)
    {
        this.contextProvider = contextProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.creationContextProvider = creationContextProvider;
        this.uploaderProvider = uploaderProvider;
        this.clockProvider = clockProvider;
    }

    public static EventSchedulerFactory newInstance(
        Provider<Executor> contextProvider,
        Provider<BackendRegistry> backendRegistryProvider,
        Provider<WorkScheduler> creationContextProvider,
        Provider<EventStore> uploaderProvider,
        Provider<SynchronizationGuard> clockProvider)
    {
        return new EventSchedulerFactory(contextProvider, backendRegistryProvider,
            creationContextProvider, uploaderProvider, clockProvider);
    }

    /**
     * Here clock holds the Uploader and uploader holds the EventStore. Their positions match
     * EventScheduler's constructor.
     */
    public static EventScheduler create(Executor executor,
        BackendRegistry backendRegistry,
        WorkScheduler clock,
        EventStore uploader,
        SynchronizationGuard dispatcher)
    {
        return new EventScheduler(executor, backendRegistry, clock, uploader, dispatcher);
    }

    @Override
    public EventScheduler get()
    {
        // The order is executor, registry, uploader, store, dispatcher, and it must match create's
        // parameters.
        return create(contextProvider.get(), backendRegistryProvider.get(),
            creationContextProvider.get(), uploaderProvider.get(), clockProvider.get());
    }
}
