/*
 * Checks SocialUiController. Before register is called, a view builder's show() returns false.
 * After registration and once an activity exists, actions open views. Dependencies are bound
 * through Injector before the controller is created. Each action is followed by idling the main
 * looper, and the result is read from the presenter of the controller's current view.
 */
package im.getsocial.sdk.ui.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import im.getsocial.sdk.actions.Action;
import im.getsocial.sdk.internal.core.injection.Injector;
import im.getsocial.sdk.ui.internal.config.UiConfigHolder;
import im.getsocial.sdk.ui.internal.view.InvitesViewController;
import im.getsocial.sdk.ui.invites.InvitesViewBuilder;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialUiControllerTest {

    @Test
    public void showsNothingBeforeTheConfigLoadsThenOpensViewsFromActions() {
        Injector.bind(UiConfigHolder.class, new UiConfigHolder());
        Injector.bind(CurrentActivity.class, new CurrentActivity());
        SocialUiController controller = new SocialUiController();
        Injector.bind(SocialUiController.class, controller);

        // No registration and no activity yet, so show reports false.
        assertFalse(InvitesViewBuilder.create().show());

        controller.register(RuntimeEnvironment.getApplication());
        // Runs an activity through setup after registration, so the controller has an activity to
        // show views in.
        Robolectric.buildActivity(Activity.class).setup();
        controller.handleAction(new Action("open_invites", Collections.emptyMap()));
        // Runs the UI work the action posted before the view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invites: invite channels", shown(controller));

        // The "$group_id" parameter selects the group whose activities the view opens.
        controller.handleAction(new Action("open_activity", Collections.singletonMap("$group_id", "g1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("activities: group g1", shown(controller));
    }

    private static String shown(SocialUiController controller) {
        // The cast to InvitesViewController is applied to both views the test opens. Their
        // presenter's string form names the view and its content.
        return String.valueOf(((InvitesViewController) controller.currentView).presenter());
    }
}
