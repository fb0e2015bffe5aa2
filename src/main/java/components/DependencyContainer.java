package components;

/** Hands out the shared instance registered for a type. */
public interface DependencyContainer {
    <T> T get(Class<T> type);
}
