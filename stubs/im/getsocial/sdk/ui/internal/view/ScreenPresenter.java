// Stand-in for the GetSocial SDK's screens whose views are not served (invites, feed by query,
// activity details): it names the screen and what it shows.
package im.getsocial.sdk.ui.internal.view;

public final class ScreenPresenter implements ViewFactory.Presenter {

    private final String screenName;
    private final String subject;

    public ScreenPresenter(String screenName, String subject) {
        this.screenName = screenName;
        this.subject = subject;
    }

    @Override
    public void start() {
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    @Override
    public String toString() {
        return screenName + ": " + subject;
    }
}
