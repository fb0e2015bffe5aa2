/*
 * Pins down the two action filters: allowAll accepts any action, null included, while
 * isCommentOrReactAction accepts only COMMENT and REACT.
 */
package app.communities.permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.getsocial.sdk.communities.CommunitiesAction;

import org.junit.Test;

public class ActionPermissionsTest {

    @Test
    public void allowAllAcceptsEveryActionAndTheOtherOnlyCommentAndReact() {
        assertTrue(ActionPermissions.allowAll(CommunitiesAction.POST));
        // Null passes allowAll as well.
        assertTrue(ActionPermissions.allowAll(null));
        assertTrue(ActionPermissions.isCommentOrReactAction(CommunitiesAction.COMMENT));
        assertTrue(ActionPermissions.isCommentOrReactAction(CommunitiesAction.REACT));
        assertFalse(ActionPermissions.isCommentOrReactAction(CommunitiesAction.POST));
        // Null yields false here rather than an exception.
        assertFalse(ActionPermissions.isCommentOrReactAction(null));
    }
}
