// Stand-in for the GetSocial SDK's ViewBuilder (SDK not served): a view to show, with the
// listeners every view takes. show() hands it to the SDK's UI controller.
package im.getsocial.sdk.ui;

import im.getsocial.sdk.internal.core.injection.Injector;
import im.getsocial.sdk.ui.internal.SocialUiController;
import im.getsocial.sdk.ui.internal.view.ViewFactory;

public abstract class ViewBuilder {

    UiActionListener uiActionListener;
    CustomErrorMessageProvider customErrorMessageProvider;
    ViewStateListener viewStateListener;

    public void setUiActionListener(UiActionListener listener) {
        uiActionListener = listener;
    }

    public void setCustomErrorMessageProvider(CustomErrorMessageProvider provider) {
        customErrorMessageProvider = provider;
    }

    public void setViewStateListener(ViewStateListener listener) {
        viewStateListener = listener;
    }

    /** Makes the presenter of a new view. */
    protected abstract ViewFactory.Presenter createPresenter();

    /** False when the controller cannot show views yet. */
    public boolean show() {
        return Injector.get(SocialUiController.class).show(this);
    }
}
