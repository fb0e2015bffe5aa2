/*
 * Accepts events for sending and moves the work off the caller's thread. send queues scheduleEvent
 * on the executor, which finds the backend named by the transport context and lets it decorate the
 * event. It then persists the event and schedules an upload inside the synchronization guard's
 * critical section. The caller learns the outcome only through the callback, which gets null on
 * success or the exception that stopped scheduling.
 */
package app.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.EventInternal;

import com.google.android.datatransport.runtime.TransportContext;

import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import com.google.android.datatransport.TransportScheduleCallback;

public class EventScheduler implements EventSender
{

    /**
     * Logs under TransportRuntime's class name, so warnings from this class appear under that
     * logger.
     */
    private static final Logger LOG = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final WorkScheduler uploader;
    private final EventStore eventStore;
    private final SynchronizationGuard dispatcher;

    public EventScheduler(Executor executor,
        BackendRegistry backendRegistry,
        WorkScheduler uploader,
        EventStore eventStore,
        SynchronizationGuard dispatcher)
    {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.uploader = uploader;
        this.eventStore = eventStore;
        this.dispatcher = dispatcher;
    }

    private void scheduleEvent(
        TransportContext transportContext, TransportScheduleCallback callBack, EventInternal event)
    {
        try
        {
            TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
            // An unknown backend name is reported through the callback as an
            // IllegalArgumentException rather than thrown, and nothing is stored.
            if (backend == null)
            {
                String errorMessage =
                    String.format("Transport backend '%s' is not registered",
                        transportContext.getBackendName());
                LOG.warning(errorMessage);
                callBack.onSchedule(new IllegalArgumentException(errorMessage));
                return;
            }
            EventInternal eventInternal = backend.decorate(event);
            // Persisting and requesting the upload run together inside the guard, and the callback
            // reports success only after that section returns.
            dispatcher.runCriticalSection(() -> storeAndUpload(transportContext, eventInternal));
            callBack.onSchedule(null);
        }
        catch (Exception ex)
        {
            // Any exception from the lookup, the decoration or the critical section ends here and
            // goes to the callback instead of escaping the executor task.
            LOG.warning("Error scheduling event " + ex.getMessage());
            callBack.onSchedule(ex);
        }
    }

    @Override
    public void send(
        TransportContext transportContext,
        EventInternal event,
        TransportScheduleCallback callBack)
    {
        // Returns at once, and the callback later runs on whatever thread the executor uses.
        executor.execute(() -> scheduleEvent(transportContext, callBack, event));
    }


    private Object storeAndUpload(TransportContext transportContext, EventInternal event)
    {
        eventStore.persist(transportContext, event);
        // Runs only after persist returns normally, so no upload is requested for an event whose
        // store call threw.
        uploader.schedule(transportContext, 1);
        // Ensure event store operation can be used in a lambda function context
        return null;
    }
}
