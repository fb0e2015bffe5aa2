// Stand-in for the GetSocial SDK's ActivityEventHandler (SDK not served).
package im.getsocial.sdk.ui.internal.view;

public class ActivityEventHandler implements ViewController.Holder {
}
