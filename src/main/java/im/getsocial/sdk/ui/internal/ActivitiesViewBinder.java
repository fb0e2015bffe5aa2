/*
 * Attaches listeners to an activities view builder and then shows it. Each public show method
 * creates a builder (a plain activities view, a feed built from a config, or an activity detail
 * view), passes it through bindListeners and calls show on the result. bindListeners checks which
 * listener-source interfaces the Listeners object implements and copies each matching listener
 * onto the builder. The UI action listener and the custom error message provider are copied every
 * time. All methods are static, and the class holds no instance state.
 */
package im.getsocial.sdk.ui.internal;

import im.getsocial.sdk.communities.CommunitiesEntityType;
import im.getsocial.sdk.communities.GetSocialActivity;
import im.getsocial.sdk.ui.ViewBuilder;
import im.getsocial.sdk.ui.communities.AbstractActivitiesViewBuilder;
import im.getsocial.sdk.ui.communities.internal.config.FeedConfig;
import im.getsocial.sdk.ui.communities.internal.feed.FeedViewFactory;
import im.getsocial.sdk.ui.communities.feed.cache.ActivityMapper;
import im.getsocial.sdk.ui.communities.internal.listeners.ActionListenerSource;
import im.getsocial.sdk.ui.communities.internal.listeners.AvatarListenerSource;
import im.getsocial.sdk.ui.communities.internal.listeners.MentionListenerSource;
import im.getsocial.sdk.ui.communities.internal.listeners.TagListenerSource;
import im.getsocial.sdk.ui.communities.internal.state.FeedViewState;
import im.getsocial.sdk.ui.communities.feed.builder.ActivitiesViewBuilder;
import im.getsocial.sdk.ui.communities.feed.builder.ActivityDetailViewBuilder;
import im.getsocial.sdk.ui.internal.view.ViewFactory.Listeners;

public class ActivitiesViewBinder {
    /**
     * Created eagerly when the class loads. The class has no instance fields, so this object
     * carries no state.
     */
    private static final ActivitiesViewBinder instance = new ActivitiesViewBinder();

    public static ActivitiesViewBinder getInstance() {
        return instance;
    }

    /**
     * The four source checks are independent. A Listeners object implementing several source
     * interfaces gets every matching setter called, and one implementing none gets only the two
     * setters below. The method returns the builder it was given, so callers can chain show().
     */
    private static ViewBuilder bindListeners(final Listeners listeners, AbstractActivitiesViewBuilder builder) {
        ifInstance(listeners, AvatarListenerSource.class, listenerSource -> bindAvatar(builder, listenerSource));
        ifInstance(listeners, ActionListenerSource.class, listenerSource -> bindAction(builder, listenerSource));
        ifInstance(listeners, MentionListenerSource.class, listenerSource -> bindMention(builder, listenerSource));
        ifInstance(listeners, TagListenerSource.class, listenerSource -> bindTag(builder, listenerSource));
        builder.setUiActionListener(listeners.getUiActionListener());
        builder.setCustomErrorMessageProvider(listeners.getCustomErrorMessageProvider());
        return builder;
    }

    private static void bindAvatar(AbstractActivitiesViewBuilder builder, AvatarListenerSource listenerSource) {
        builder.setAvatarClickListener(listenerSource.getClickListener());
    }

    private static void bindAction(AbstractActivitiesViewBuilder builder, ActionListenerSource listenerSource) {
        builder.setActionListener(listenerSource.getActionListener());
    }

    private static void bindMention(AbstractActivitiesViewBuilder builder, MentionListenerSource listenerSource) {
        builder.setMentionClickListener(listenerSource.getMentionClickListener());
    }

    private static void bindTag(AbstractActivitiesViewBuilder builder, TagListenerSource listenerSource) {
        builder.setTagClickListener(listenerSource.getTagClickListener());
    }

    /**
     * Runs the callback with the cast value only when value is an instance of type.
     * Class.isInstance is false for null, so a null value skips the callback and no cast is
     * attempted.
     */
    private static <T> void ifInstance(Object value, Class<T> type, Callback<T> callback) {
        if (type.isInstance(value)) {
            callback.then(type.cast(value));
        }
    }

    /**
     * A single-method callback, so ifInstance can take lambdas that receive the value already cast
     * to T.
     */
    interface Callback<T> {
        void then(T value);
    }

    public static void showActivities(Listeners listeners, GetSocialActivity activity, ActivityMapper<String, GetSocialActivity> mapper) {
        bindListeners(listeners, ActivitiesViewBuilder.create(activity, mapper)).show();
    }

    public static void showFeed(Listeners listeners,
                                GetSocialActivity entity,
                                FeedConfig config,
                                FeedViewState state, CommunitiesEntityType owner, boolean isGroup) {
        // The feed type and options both come from config. state, owner and isGroup go to the
        // factory unchanged.
        bindListeners(listeners, FeedViewFactory.create(config.getType(), entity, config.getOptions(), state, owner, isGroup)).show();
    }

    public static void showActivityDetail(Listeners listeners, GetSocialActivity entity, ActivityMapper<String, GetSocialActivity> mapper) {
        // Listeners are bound before show, so the detail view opens with them already set.
        bindListeners(listeners, ActivityDetailViewBuilder.create(entity, mapper)).show();
    }
}
