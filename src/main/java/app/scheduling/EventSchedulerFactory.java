package app.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import data.TaxDatabase;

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
    private final TaxDatabase<Executor> contextProvider;
    private final TaxDatabase<BackendRegistry> backendRegistryProvider;
    private final TaxDatabase<WorkScheduler> creationContextProvider;
    private final TaxDatabase<EventStore> uploaderProvider;
    private final TaxDatabase<SynchronizationGuard> clockProvider;

    public EventSchedulerFactory(
        TaxDatabase<Executor> contextProvider,
        TaxDatabase<BackendRegistry> backendRegistryProvider,
        TaxDatabase<WorkScheduler> creationContextProvider,
        TaxDatabase<EventStore> uploaderProvider,
        TaxDatabase<SynchronizationGuard> clockProvider)
    {
        this.contextProvider = contextProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.creationContextProvider = creationContextProvider;
        this.uploaderProvider = uploaderProvider;
        this.clockProvider = clockProvider;
    }

    public static EventSchedulerFactory newInstance(
        TaxDatabase<Executor> contextProvider,
        TaxDatabase<BackendRegistry> backendRegistryProvider,
        TaxDatabase<WorkScheduler> creationContextProvider,
        TaxDatabase<EventStore> uploaderProvider,
        TaxDatabase<SynchronizationGuard> clockProvider)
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
