/*
 * Tests for the text recognizer wiring. The first test checks that the registrar builds a
 * recognizer by asking the dependency container for exactly one component. The second checks that
 * the thick/thin provider stamps the model type on its telemetry event and passes the options
 * object through as the same instance.
 */
package app.vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.vision.text.internal.TextRecognizerImpl;

import components.DependencyContainer;

import events.Event;
import events.ModelType;
import events.RecognizerOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import shared.SharedComponent;

public class VisionTest {

    @Test
    public void registrarCreatesRecognizerFromSharedComponent() {
        SharedComponent shared = new SharedComponent();
        List<Class<?>> asked = new ArrayList<>();
        // The container records each requested type and returns the one shared object cast to it,
        // so the recorded list proves that SharedComponent was the only request.
        DependencyContainer container = new DependencyContainer() {
            @Override
            public <T> T get(Class<T> type) {
                asked.add(type);
                return type.cast(shared);
            }
        };

        Object recognizer = TextRecognizerRegistrar.INSTANCE.create(container);

        assertTrue(recognizer instanceof TextRecognizerImpl);
        assertEquals(List.of(SharedComponent.class), asked);
    }

    @Test
    public void telemetryEventCarriesThickOrThin() {
        RecognizerOptions options = new RecognizerOptions();

        Event thick = new ThickThinProvider(true, options).createEvent();
        Event thin = new ThickThinProvider(false, options).createEvent();

        assertEquals(ModelType.TYPE_THICK, thick.getModelType());
        assertEquals(ModelType.TYPE_THIN, thin.getModelType());
        assertSame(options, thin.getOptionsInfo().getOptions());
    }
}
