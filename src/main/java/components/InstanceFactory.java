package components;

/** Builds a component from the dependencies the container holds. */
public interface InstanceFactory {
    Object create(DependencyContainer container);
}
