// Stand-in for the GetSocial SDK's UiAction (SDK not served): user actions a UiActionListener may
// let proceed or hold back.
package im.getsocial.sdk.ui;

public enum UiAction {
    POST_ACTIVITY, LIKE_ACTIVITY, OPEN_COMMENTS;

    /** The held-back action; proceed() carries it out. */
    public interface Pending {
        void proceed();
    }
}
