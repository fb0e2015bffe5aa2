/*
 * Drives the event scheduler through its factories with in-memory fakes. A dynamic-proxy
 * EventStore records persisted events. A backend named "cct" tags each event with metadata and
 * always answers ok. A guard runs critical sections inline. Because the executor is Runnable::run,
 * send finishes on the calling thread, so the stored events, the JobScheduler queue and the
 * callback results can be checked as soon as it returns.
 */
package app.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<EventInternal> stored = new ArrayList<>();
    private final List<Exception> results = new ArrayList<>();

    /** Records persisted events; reports no earlier upload and nothing pending. */
    private final EventStore store = (EventStore) Proxy.newProxyInstance(EventStore.class.getClassLoader(),
            new Class<?>[] {EventStore.class}, (proxy, method, args) -> {
                // The event is the second argument of persist.
                if (method.getName().equals("persist")) {
                    stored.add((EventInternal) args[1]);
                }
                // Every other method returns a neutral value picked by its return type.
                return method.getReturnType() == long.class ? 0L
                        : method.getReturnType() == boolean.class ? (Object) false : null;
            });

    private final TransportBackend backend = new TransportBackend() {
        @Override
        public EventInternal decorate(EventInternal event) {
            // The added metadata lets the test tell that the stored event went through decorate.
            return event.toBuilder().addMetadata("backend", "cct").build();
        }

        @Override
        public BackendResponse send(BackendRequest request) {
            return BackendResponse.ok(0);
        }
    };

    private final SynchronizationGuard guard = new SynchronizationGuard() {
        @Override
        public <T> T runCriticalSection(CriticalSection<T> section) {
            // Runs the section directly, without a lock, which suffices on the single test thread.
            return section.execute();
        }
    };

    /** Wires the scheduler through the factories as the dependency graph would. */
    private EventScheduler scheduler() {
        // Dependencies are passed as provider lambdas, and the nested ones return the fixed value
        // 1000L.
        ConfigProviderFactory config = ConfigProviderFactory.create(() -> () -> 1000L);
        UploaderFactory uploader = UploaderFactory.newInstance(() -> context, () -> store, config::get, () -> () -> 1000L);
        return EventSchedulerFactory.newInstance(() -> Runnable::run,
                () -> name -> name.equals("cct") ? backend : null, uploader::get, () -> store, () -> guard).get();
    }

    private static EventInternal event() {
        return EventInternal.builder().setTransportName("receipts").setEventMillis(1L).setUptimeMillis(2L)
                .setEncodedPayload(new EncodedPayload(Encoding.of("json"), "{}".getBytes())).build();
    }

    private static TransportContext to(String backendName) {
        return TransportContext.builder().setBackendName(backendName).setPriority(Priority.DEFAULT).build();
    }

    @Test
    public void sendStoresDecoratedEventAndSchedulesUpload() {
        scheduler().send(to("cct"), event(), results::add);

        assertEquals(1, stored.size());
        assertEquals("cct", stored.get(0).get("backend"));
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        // The scheduled upload job carries the backend name in its extras.
        assertEquals("cct", jobs.getAllPendingJobs().get(0).getExtras().getString("backendName"));
        assertEquals(1, results.size());
        // A null result means the send succeeded.
        assertNull(results.get(0));
    }

    @Test
    public void sendReportsUnregisteredBackend() {
        scheduler().send(to("firelog"), event(), results::add);

        assertTrue(stored.isEmpty());
        // An unknown backend is reported through the callback instead of being thrown, and nothing
        // is persisted.
        assertTrue(results.get(0) instanceof IllegalArgumentException);
        assertEquals("Transport backend 'firelog' is not registered", results.get(0).getMessage());
    }
}
