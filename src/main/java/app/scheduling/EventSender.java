package app.scheduling;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/** Hands an event on for storing and upload; the callback gets null on success, else the error. */
public interface EventSender
{
    void send(TransportContext transportContext, EventInternal event, TransportScheduleCallback callBack);
}
