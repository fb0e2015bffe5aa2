// Stand-in for the GetSocial SDK's ActionListener (SDK not served).
package im.getsocial.sdk.ui;

import im.getsocial.sdk.actions.Action;

public interface ActionListener {
    void handleAction(Action action);
}
