// Stand-in for the GetSocial SDK's ViewFactory (SDK not served): a view's presenter, and the
// listeners a builder hands on with the means to make its presenter.
package im.getsocial.sdk.ui.internal.view;

import im.getsocial.sdk.ui.CustomErrorMessageProvider;
import im.getsocial.sdk.ui.UiActionListener;

import java.util.function.Supplier;

public final class ViewFactory {

    private ViewFactory() {
    }

    public interface Presenter {
        void start();

        String getScreenName();
    }

    public static class Listeners {

        private final UiActionListener uiActionListener;
        private final CustomErrorMessageProvider customErrorMessageProvider;
        private final Supplier<Presenter> presenters;

        public Listeners(UiActionListener uiActionListener, CustomErrorMessageProvider customErrorMessageProvider, Supplier<Presenter> presenters) {
            this.uiActionListener = uiActionListener;
            this.customErrorMessageProvider = customErrorMessageProvider;
            this.presenters = presenters;
        }

        public UiActionListener getUiActionListener() {
            return uiActionListener;
        }

        public CustomErrorMessageProvider getCustomErrorMessageProvider() {
            return customErrorMessageProvider;
        }

        Presenter createPresenter() {
            return presenters.get();
        }
    }
}
