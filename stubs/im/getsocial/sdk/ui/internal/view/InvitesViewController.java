// Stand-in for the GetSocial SDK's InvitesViewController (SDK not served): keeps the presenter of
// the view on screen and tells the state listener when it opens.
package im.getsocial.sdk.ui.internal.view;

import im.getsocial.sdk.ui.ViewStateListener;

public class InvitesViewController implements ViewController.Delegate {

    private final ViewController.Holder holder;
    private ViewFactory.Presenter presenter;
    private boolean visible;
    private boolean attached;

    public InvitesViewController(ViewController.Holder holder) {
        this.holder = holder;
    }

    public ViewController.Holder holder() {
        return holder;
    }

    /** The presenter of the view on screen, null before the first show. */
    public ViewFactory.Presenter presenter() {
        return presenter;
    }

    @Override
    public void show(ViewFactory.Listeners listeners, ViewStateListener stateListener) {
        presenter = listeners.createPresenter();
        presenter.start();
        visible = true;
        attached = true;
        if (stateListener != null) {
            stateListener.onOpen();
        }
    }

    @Override
    public void refresh() {
        if (presenter != null && attached) {
            presenter.start();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible && attached;
    }

    @Override
    public void attach() {
        attached = true;
    }

    @Override
    public void detach() {
        attached = false;
    }
}
