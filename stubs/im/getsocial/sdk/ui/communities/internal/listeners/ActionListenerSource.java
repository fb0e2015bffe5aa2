// Stand-in for the GetSocial SDK's ActionListenerSource (SDK not served): a listener bundle that
// carries a ActionListener.
package im.getsocial.sdk.ui.communities.internal.listeners;

import im.getsocial.sdk.ui.ActionListener;

public interface ActionListenerSource {
    ActionListener getActionListener();
}
