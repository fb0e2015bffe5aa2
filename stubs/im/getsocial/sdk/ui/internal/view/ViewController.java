// Stand-in for the GetSocial SDK's ViewController (SDK not served).
package im.getsocial.sdk.ui.internal.view;

import im.getsocial.sdk.ui.ViewStateListener;

public final class ViewController {

    private ViewController() {
    }

    /** Owns the views shown in one Android activity. */
    public interface Holder {
    }

    /** The view on screen. */
    public interface Delegate {
        void show(ViewFactory.Listeners listeners, ViewStateListener stateListener);

        void refresh();

        void setVisible(boolean visible);

        void attach();

        void detach();
    }
}
