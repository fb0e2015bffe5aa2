/*
 * Shows SDK views inside the host app's current Android activity. register installs lifecycle
 * callbacks that keep currentActivity on the created or resumed activity, load the UI config if it
 * is not yet loaded, and reattach or unbind the InvitesViewController tied to an activity on
 * resume and pause. show needs a loaded config: it attaches the config to the current activity,
 * lazily builds the controller, and waits until the window's decor view is attached before
 * displaying. handleAction turns "open_activity" and "open_invites" actions into the matching view
 * builders. viewHolder and currentView are shared by the lifecycle callbacks and by show and
 * refresh.
 */
package im.getsocial.sdk.ui.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import im.getsocial.sdk.actions.Action;
import im.getsocial.sdk.communities.ActivitiesQuery;
import im.getsocial.sdk.communities.UserId;
import im.getsocial.sdk.internal.common.SettingKey;
import im.getsocial.sdk.internal.common.Settings;
import im.getsocial.sdk.internal.core.injection.Inject;
import im.getsocial.sdk.internal.core.injection.Injector;
import im.getsocial.sdk.internal.core.logging.Logger;
import im.getsocial.sdk.internal.core.logging.LoggerFactory;
import im.getsocial.sdk.internal.common.util.StringUtils;
import im.getsocial.sdk.internal.lifecycle.LifecycleCallbacks;
import im.getsocial.sdk.ui.ViewBuilder;
import im.getsocial.sdk.ui.ViewBuilders;
import im.getsocial.sdk.ui.ViewStateListener;
import im.getsocial.sdk.ui.communities.ActivityDetailsViewBuilder;
import im.getsocial.sdk.ui.communities.ActivityFeedViewBuilder;
import im.getsocial.sdk.ui.internal.config.UiConfigHolder;
import im.getsocial.sdk.ui.internal.presenter.ViewPresenter;
import im.getsocial.sdk.ui.internal.view.ActivityEventHandler;
import im.getsocial.sdk.ui.internal.view.InvitesViewController;
import im.getsocial.sdk.ui.internal.view.ViewController;
import im.getsocial.sdk.ui.internal.view.ViewFactory;
import im.getsocial.sdk.ui.invites.InvitesViewBuilder;

import java.util.Map;

public class SocialUiController {

    private static final Logger logger = LoggerFactory.getLogger(SocialUiController.class);

    @Inject
    Settings settings;

    @Inject
    CurrentActivity currentActivity;

    @Inject
    UiConfigHolder uiConfig;

    /**
     * Set to null whenever the tracked activity changes, which makes the next createView build a
     * fresh handler and controller.
     */
    ViewController.Holder viewHolder;
    ViewController.Delegate currentView;

    public SocialUiController() {
        Injector.inject(this);
    }

    /**
     * Builds both objects only when viewHolder is null. The same ActivityEventHandler serves as
     * the holder and as the controller's constructor argument. While a holder exists, the existing
     * controller is kept.
     */
    private void createView() {
        if (this.viewHolder == null) {
            ActivityEventHandler handler = new ActivityEventHandler();
            this.viewHolder = handler;
            this.currentView = new InvitesViewController(handler);
        }
    }

    /**
     * Does nothing before a view exists. Otherwise it first rebuilds the controller if an activity
     * change dropped the holder, then refreshes it.
     */
    public final void refresh() {
        if (currentView != null) {
            createView();
            currentView.refresh();
        }
    }

    /**
     * Action types other than the two cases are ignored.
     */
    public final void handleAction(Action action) {
        switch (action.getType()) {
            case "open_activity":
                Map<String, String> data = action.getData();
                String topicId = data.get("$topic_id");
                String groupId = data.get("$group_id");
                String activityId = data.get("$activity_id");
                String commentId = data.get("$comment_id");
                String feedOfUserId = data.get("$user_id");
                // Priority is $activity_id, then $group_id, $topic_id, $user_id and $comment_id.
                // For example, data with $topic_id "t" and $group_id "g" but no $activity_id opens
                // the group feed for "g".
                if (activityId == null) {
                    if (topicId != null || commentId != null || feedOfUserId != null || groupId != null) {
                        if (groupId != null) {
                            ActivityFeedViewBuilder feed = ActivityFeedViewBuilder.create(ActivitiesQuery.activitiesInGroup(groupId));
                            feed.show();
                        } else {
                            if (topicId != null) {
                                ActivityFeedViewBuilder feed = ActivityFeedViewBuilder.create(ActivitiesQuery.activitiesInTopic(topicId));
                                feed.show();
                            } else if (feedOfUserId != null) {
                                ActivityFeedViewBuilder feed = ActivityFeedViewBuilder.create(ActivitiesQuery.feedOf(UserId.create(feedOfUserId)));
                                feed.show();
                            } else {
                                // Only $comment_id is present here, so it is used as the id of the
                                // details view.
                                ActivityDetailsViewBuilder.create(commentId).show();
                            }
                        }
                    } else {
                        logger.warn("Action open_activity should contain $topic_id or $activity_id or $user_id or $group_id");
                    }
                } else {
                    // commentId may be null here. That happens when the action carried only
                    // $activity_id.
                    ActivityDetailsViewBuilder.create(activityId).setCommentId(commentId).show();
                }
                break;
            case "open_invites":
                new InvitesViewBuilder().show();
        }
    }

    public final boolean openDefault() {
        return uiConfig.openDefault(currentActivity.get());
    }

    public final boolean openDefault(String id) {
        return uiConfig.openDefault(currentActivity.get(), id);
    }

    /**
     * Returns false only when the UI config is not loaded. It returns true both when the view is
     * shown at once and when display is deferred until the window attaches.
     */
    public final boolean show(final ViewBuilder builder) {
        if (!uiConfig.isLoaded()) {
            logger.warn("Can not show GetSocial view if UI config was not loaded");
            return false;
        }
        uiConfig.attach(currentActivity.get());
        createView();
        View view = currentActivity.get().getWindow().getDecorView();
        // A null window token means the decor view is not attached yet. The listener waits for
        // attachment, then re-runs show, which checks the config and the token again.
        if (view.getWindowToken() == null) {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                private void showView(ViewBuilder builder) {
                    SocialUiController.this.show(builder);
                }

                @Override
                public void onViewAttachedToWindow(final View v) {
                    // Posting runs the retry on the view's message queue after the attach callback
                    // returns, not inside it.
                    v.post(() -> {
                        showView(builder);
                    });
                    // Removing the listener makes it fire at most once, so the view is not shown
                    // again on later attaches.
                    v.removeOnAttachStateChangeListener(this);
                }

                @Override
                public void onViewDetachedFromWindow(final View v) {
                }
            });
            return true;
        } else {
            // The state listener and the view listeners both come from the builder and are handed
            // to the current controller.
            ViewStateListener listener = ViewBuilders.listenerOf(builder);
            ViewFactory.Listeners listeners = ViewBuilders.listenersOf(builder);
            currentView.show(listeners, listener);
            return true;
        }
    }

    /**
     * Does nothing until a controller exists.
     */
    public final void setVisible(boolean visible) {
        if (currentView != null) {
            currentView.setVisible(visible);
        }
    }

    public final void register(Application applicationContext) {
        logger.debug("Register activity lifecycle callbacks");

        // Each call to register adds another set of callbacks to the application.
        applicationContext.registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (currentActivity.get() != activity) {
                    // drop the holder so it is recreated for the new activity
                    viewHolder = null;
                    currentActivity.set(activity);
                }

                if (!uiConfig.isLoaded()) {
                    // UI config is not loaded yet: try the stored id first, fall back to the default
                    String id = settings.getString(SettingKey.UI_CONFIG_ID);

                    // Falls back to the default config when no id is stored or when opening the
                    // stored id returns false. The fallback's result is ignored.
                    if (StringUtils.isEmpty(id) || !openDefault(id)) {
                        openDefault();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (currentActivity.get() != activity) {
                    // drop the holder so it is recreated for the new activity
                    viewHolder = null;
                    currentActivity.set(activity);
                }
                // Looks up the controller left for this activity before clearing the activity's
                // pending state.
                final InvitesViewController controller = ViewPresenter.findController(activity);
                ViewPresenter.clearPending(activity);

                // A found controller replaces currentView, and its holder becomes viewHolder, so
                // createView will not rebuild it. attach runs only after both fields are set.
                if (controller != null) {
                    currentView = controller;
                    viewHolder = controller.holder();
                    currentView.attach();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only an InvitesViewController is unbound from the paused activity, and unbinding
                // happens before detach.
                if (currentView instanceof InvitesViewController) {
                    ViewPresenter.unbind(activity, (InvitesViewController) currentView);
                    currentView.detach();
                }
            }
        });
    }
}
