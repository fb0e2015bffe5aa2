/*
 * Provides static predicates over communities actions for permission checks: one accepts any
 * action, the other accepts only comment and react actions.
 */
package app.communities.permissions;

import im.getsocial.sdk.communities.CommunitiesAction;
import im.getsocial.sdk.ui.communities.ActionPermissionState;

import java.util.Arrays;
import java.util.List;

public final class ActionPermissions {

  static {
    final ActionPermissionState defaultState = ActionPermissionState.ALLOW_ALL;
  }

  public static boolean allowAll(final CommunitiesAction action) {
    return true;
  }

  /**
   * A new two-element list is built on every call, and any other action, including null, returns
   * false.
   */
  public static boolean isCommentOrReactAction(final CommunitiesAction action) {
    final List<CommunitiesAction> allowedOnLikeActions
        = Arrays.asList(CommunitiesAction.COMMENT, CommunitiesAction.REACT);
    return allowedOnLikeActions.contains(action);
  }
}
