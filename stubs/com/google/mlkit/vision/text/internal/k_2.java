package com.google.mlkit.vision.text.internal;

import shared.SharedComponent;

/**
 * Stand-in for ML Kit's internal text recognizer component (minified name k_2) that the text
 * registrar builds from the shared ML Kit component. Called members only: the constructor.
 */
public class k_2 {
    final SharedComponent sharedComponent;

    public k_2(SharedComponent sharedComponent) {
        this.sharedComponent = sharedComponent;
    }
}
