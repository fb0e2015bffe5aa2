package app.scheduling;

import clock.Clock;

import data.TaxDatabase;

import inject.Factory;
import inject.Preconditions;

import jobs.SchedulingConfig;

public final class ConfigProviderFactory implements Factory<SchedulingConfig>
{
    private final TaxDatabase<Clock> clockProvider;

    public ConfigProviderFactory(TaxDatabase<Clock> clockProvider)
    {
        this.clockProvider = clockProvider;
    }

    /**
     * If SchedulingModule.config returns null, this fails at once with the given message instead
     * of passing null on.
     */
    public static SchedulingConfig provideConfig(Clock clock)
    {
        return Preconditions.checkNotNull(
            SchedulingModule.config(clock),
            "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ConfigProviderFactory create(TaxDatabase<Clock> clockProvider) {
        return new ConfigProviderFactory(clockProvider);
    }

    @Override
    public SchedulingConfig get() {
        // A new config is built from the current clock on every call.
        return provideConfig(clockProvider.get());
    }
}
