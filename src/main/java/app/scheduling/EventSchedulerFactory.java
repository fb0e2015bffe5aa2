package app.scheduling;

import backends.BackendRegistry;

import data.TaxDatabase;

import inject.Factory;

import java.util.concurrent.Executor;

import jobs.Uploader;

import persistence.EventStore;

import synchronization.Dispatcher;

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
    private final TaxDatabase<Uploader> creationContextProvider;
    private final TaxDatabase<EventStore> uploaderProvider;
    private final TaxDatabase<Dispatcher> clockProvider;

    public EventSchedulerFactory(
        TaxDatabase<Executor> contextProvider,
        TaxDatabase<BackendRegistry> backendRegistryProvider,
        TaxDatabase<Uploader> creationContextProvider,
        TaxDatabase<EventStore> uploaderProvider,
        TaxDatabase<Dispatcher> clockProvider)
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
        TaxDatabase<Uploader> creationContextProvider,
        TaxDatabase<EventStore> uploaderProvider,
        TaxDatabase<Dispatcher> clockProvider)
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
        Uploader clock,
        EventStore uploader,
        Dispatcher dispatcher)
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
