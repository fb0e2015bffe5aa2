/*
 * Builds EventScheduler instances for dependency injection from five providers. get() asks each
 * provider for a value and hands the results to create, which calls the EventScheduler constructor
 * directly. newInstance wraps the providers in a factory, while create can be used without a
 * factory when the dependencies are already at hand.
 */
package app.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class EventSchedulerFactory implements Factory<EventScheduler>
{
    /**
     * Providers are kept rather than their values, so nothing is resolved until get() runs.
     */
    private final Provider<Executor> executorProvider;
    private final Provider<BackendRegistry> backendRegistryProvider;
    private final Provider<WorkScheduler> workSchedulerProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<SynchronizationGuard> guardProvider;

    public EventSchedulerFactory(
        Provider<Executor> executorProvider,
        Provider<BackendRegistry> backendRegistryProvider,
        Provider<WorkScheduler> workSchedulerProvider,
        Provider<EventStore> eventStoreProvider,
        Provider<SynchronizationGuard> guardProvider)
    {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.workSchedulerProvider = workSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.guardProvider = guardProvider;
    }

    public static EventSchedulerFactory newInstance(
        Provider<Executor> executorProvider,
        Provider<BackendRegistry> backendRegistryProvider,
        Provider<WorkScheduler> workSchedulerProvider,
        Provider<EventStore> eventStoreProvider,
        Provider<SynchronizationGuard> guardProvider)
    {
        return new EventSchedulerFactory(executorProvider, backendRegistryProvider,
            workSchedulerProvider, eventStoreProvider, guardProvider);
    }

    /**
     * The SynchronizationGuard passed here becomes the guard that EventScheduler holds around
     * storing an event and requesting its upload.
     */
    public static EventScheduler create(Executor executor,
        BackendRegistry backendRegistry,
        WorkScheduler workScheduler,
        EventStore eventStore,
        SynchronizationGuard dispatcher)
    {
        return new EventScheduler(executor, backendRegistry, workScheduler, eventStore, dispatcher);
    }

    @Override
    public EventScheduler get()
    {
        // Each call fetches values from every provider and constructs a new EventScheduler, so
        // whether instances share dependencies depends on how the providers scope them.
        return create(executorProvider.get(), backendRegistryProvider.get(),
            workSchedulerProvider.get(), eventStoreProvider.get(), guardProvider.get());
    }
}
