/*
 * Tests ActivitiesPresenter with a dynamic-proxy view that logs method names and a Model subclass
 * that answers loads synchronously. Because of that, view calls and model calls land in one
 * ordered `calls` list. The model's activities() map is state shared by the presenter and the
 * test. The presenter is linked back to the model in an instance initializer, after both fields
 * are built.
 */
package im.getsocial.sdk.ui.communities.feed.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import im.getsocial.sdk.GetSocialError;
import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.communities.ReportingReason;
import im.getsocial.sdk.ui.communities.feed.ActivityFeedContract;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ActivitiesPresenterTest {

    private final List<String> calls = new ArrayList<>();
    private final List<Object> lastArgs = new ArrayList<>();
    private final GetSocialActivity post = new GetSocialActivity("a1");

    /** Records each view call by name; the arguments of the last call stay in lastArgs. */
    private final ActivitiesContract.View view = (ActivitiesContract.View) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {ActivitiesContract.View.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                lastArgs.clear();
                if (args != null) {
                    lastArgs.addAll(Arrays.asList(args));
                }
                // Methods returning boolean need a non-null Boolean, because unboxing null would
                // throw.
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });

    /** Answers every load with the activities it is given, as the backend would. */
    private final class Model extends ActivitiesContract.Model {
        /**
         * The activities the next load returns. The default is an empty list.
         */
        List<GetSocialActivity> page = Collections.emptyList();
        /**
         * Set after construction, because the presenter is built from this model. loadActivities
         * calls back into it synchronously.
         */
        ActivitiesPresenter presenter;

        @Override
        public void loadActivities() {
            calls.add("model.load");
            for (GetSocialActivity activity : page) {
                // Fills the shared map before the callback, so the presenter sees the loaded
                // activities.
                activities().put(activity.getId(), activity);
            }
            presenter.onActivitiesLoaded(page);
        }

        @Override
        public void loadNextPage() {
        }

        @Override
        public void reportActivity(GetSocialActivity activity, ReportingReason reason) {
            calls.add("model.report " + activity.getId() + " " + reason);
        }
    }

    private final Model model = new Model();
    private final ActivitiesPresenter presenter = new ActivitiesPresenter(view, model);

    {
        // Instance initializers run after the field initializers above, so `presenter` already
        // exists here.
        model.presenter = presenter;
    }

    @Test
    public void refreshShowsTheLoadedListOrTheEmptyState() {
        model.page = Collections.singletonList(post);
        presenter.refresh();
        // With one activity, the list is shown and the empty state is hidden.
        assertEquals(Arrays.asList("showLoading", "model.load", "hideLoading", "setActivities", "hideEmptyState", "showList"), calls);

        calls.clear();
        model.page = Collections.emptyList();
        presenter.refresh();
        // With an empty page, the empty state is shown and showList is not called.
        assertEquals(Arrays.asList("showLoading", "model.load", "hideLoading", "setActivities", "showEmptyState"), calls);
    }

    @Test
    public void aFailedLoadShowsThePlaceholderOnlyOverAnEmptyFeed() {
        presenter.onActivitiesFailedToLoad(new GetSocialError("offline"));
        // Over an empty feed, both the message and the error placeholder appear.
        assertEquals(Arrays.asList("showErrorMessage", "showError"), calls);

        calls.clear();
        model.activities().put(post.getId(), post);
        // With one activity in the map, only the message appears, and its argument is the error
        // text "offline".
        presenter.onActivitiesFailedToLoad(new GetSocialError("offline"));
        assertEquals(Collections.singletonList("showErrorMessage"), calls);
        assertEquals(Collections.singletonList("offline"), lastArgs);
    }

    @Test
    public void removesOnConfirmationAndReportsTheChosenReason() {
        model.activities().put(post.getId(), post);
        // Only the dialog opens. Its second argument is the listener, and nothing is removed until
        // that listener confirms.
        presenter.confirmRemoveActivity(post);
        assertEquals(Collections.singletonList("showConfirmation"), calls);
        assertFalse(model.activities().isEmpty());
        ((ActivityFeedContract.View.ConfirmationListener) lastArgs.get(1)).onConfirmed();
        // Confirming removes the activity from the shared map and refreshes the list.
        assertEquals(Arrays.asList("showConfirmation", "refreshList"), calls);
        assertEquals(Collections.emptyMap(), model.activities());

        calls.clear();
        // The report dialog's first argument is the listener. Choosing SPAM shows loading and
        // passes the reason to the model.
        presenter.reportActivity(post);
        ((ActivityFeedContract.View.ReportListener) lastArgs.get(0)).onReasonSelected(ReportingReason.SPAM);
        assertEquals(Arrays.asList("showReportDialog", "showLoading", "model.report a1 SPAM"), calls);
    }
}
