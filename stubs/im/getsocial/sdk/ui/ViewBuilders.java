// Stand-in for the GetSocial SDK's ViewBuilders (SDK not served): reads a builder's listeners.
package im.getsocial.sdk.ui;

import im.getsocial.sdk.ui.internal.view.ViewFactory;

public final class ViewBuilders {

    private ViewBuilders() {
    }

    public static ViewStateListener listenerOf(ViewBuilder builder) {
        return builder.viewStateListener;
    }

    public static ViewFactory.Listeners listenersOf(ViewBuilder builder) {
        return new ViewFactory.Listeners(builder.uiActionListener, builder.customErrorMessageProvider, builder::createPresenter);
    }
}
