/*
 * A single shared factory that builds an ML Kit TextRecognizerImpl from the SharedComponent it
 * pulls out of the dependency container it is given.
 */
package app.vision;

import com.google.mlkit.vision.text.internal.TextRecognizerImpl;

import components.DependencyContainer;
import components.InstanceFactory;

import shared.SharedComponent;

public final class TextRecognizerRegistrar implements InstanceFactory {
    public static final TextRecognizerRegistrar INSTANCE = new TextRecognizerRegistrar();

    private TextRecognizerRegistrar() {
    }

    @Override
    public final Object create(DependencyContainer container) {
        return new TextRecognizerImpl(container.get(SharedComponent.class));
    }
}
