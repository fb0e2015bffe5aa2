// Stand-in for the GetSocial SDK's field injector (SDK not served). It keeps one instance per
// type: a bound one (the app binds its Context), or else one made with the type's no-argument
// constructor on first use.
package im.getsocial.sdk.internal.core.injection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class Injector {

    private static final Map<Class<?>, Object> instances = new HashMap<>();

    private Injector() {
    }

    public static synchronized <T> void bind(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public static synchronized <T> T get(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            try {
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Nothing bound for " + type.getName(), e);
            }
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    /**
     * Fills every field marked with Inject, in the class and its superclasses.
     */
    public static void inject(Object target) {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class)) {
                    field.setAccessible(true);
                    try {
                        field.set(target, get(field.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
