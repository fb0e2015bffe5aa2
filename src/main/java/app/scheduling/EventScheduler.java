package app.scheduling;

import backends.BackendRegistry;
import backends.TransportBackend;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import jobs.Uploader;

import persistence.EventStore;

import runtime.Event;

import runtime.TransportContext;

import runtime.TransportRuntime;

import synchronization.Dispatcher;

import transport.ResultCallback;

/**
 * Events are sent asynchronously: look up the backend, decorate the event, then persist it and
 * schedule an upload inside the dispatcher's critical section.
 */
public class EventScheduler implements EventSender
{

    /**
     * The logger is named after TransportRuntime, so messages appear under that name.
     */
    private static final Logger LOG = Logger.getLogger(TransportRuntime.class.getName());
    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final Uploader uploader;
    private final EventStore eventStore;
    private final Dispatcher dispatcher;

    public EventScheduler(Executor executor,
        BackendRegistry backendRegistry,
        Uploader uploader,
        EventStore eventStore,
        Dispatcher dispatcher)
    {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.uploader = uploader;
        this.eventStore = eventStore;
        this.dispatcher = dispatcher;
    }

    private void scheduleEvent(
        TransportContext transportContext, ResultCallback callBack, Event event)
    {
        try
        {
            TransportBackend backend = backendRegistry.get(transportContext.getBackendName());
            // For an unregistered backend, the callback gets an IllegalArgumentException and
            // nothing is stored.
            if (backend == null)
            {
                String errorMessage =
                    String.format("Transport backend '%s' is not registered",
                        transportContext.getBackendName());
                LOG.warning(errorMessage);
                callBack.onSchedule(new IllegalArgumentException(errorMessage));
                return;
            }
            Event eventInternal = backend.decorate(event);
            // Store and upload scheduling run together in the critical section. Success (null) is
            // reported only after it returns. Any exception from decorate, store or uploader goes
            // to the callback instead, so each send reports exactly once.
            dispatcher.runCriticalSection(() -> storeAndUpload(transportContext, eventInternal));
            callBack.onSchedule(null);
        }
        catch (Exception ex)
        {
            LOG.warning("Error scheduling event " + ex.getMessage());
            callBack.onSchedule(ex);
        }
    }

    @Override
    public void send(
        TransportContext transportContext,
        Event event,
        ResultCallback callBack)
    {
        // This returns at once. The lookup, storing and callback all run on the executor.
        executor.execute(() -> scheduleEvent(transportContext, callBack, event));
    }


    private Object storeAndUpload(TransportContext transportContext, Event event)
    {
        eventStore.persist(transportContext, event);
        uploader.schedule(transportContext, 1);
        // Ensure event store operation can be used in a lambda function context
        return null;
    }
}
