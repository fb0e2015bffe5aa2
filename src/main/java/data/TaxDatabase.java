package data;

import javax.inject.Provider;

/** Supplies a value on each get(); the scheduling factories take their inputs through it. */
public interface TaxDatabase<T> extends Provider<T> {
}
