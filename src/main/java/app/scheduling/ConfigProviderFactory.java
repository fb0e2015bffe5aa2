/*
 * Supplies a SchedulerConfig through dependency injection. get() pulls a Clock from the stored
 * provider on each call and passes it to provideConfig, which builds the config through
 * SchedulingModule.config and throws instead of returning null.
 */
package app.scheduling;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

public final class ConfigProviderFactory implements Factory<SchedulerConfig>
{
    /**
     * Read lazily, once per get() call, and never at construction time.
     */
    private final Provider<Clock> clockProvider;

    public ConfigProviderFactory(Provider<Clock> clockProvider)
    {
        this.clockProvider = clockProvider;
    }

    public static SchedulerConfig provideConfig(Clock clock)
    {
        // Preconditions.checkNotNull throws with this message if the module returns null, so get()
        // never hands out null.
        return Preconditions.checkNotNull(
            SchedulingModule.config(clock),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ConfigProviderFactory create(Provider<Clock> clockProvider) {
        return new ConfigProviderFactory(clockProvider);
    }

    @Override
    public SchedulerConfig get() {
        return provideConfig(clockProvider.get());
    }
}
