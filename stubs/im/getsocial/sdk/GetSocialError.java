// Stand-in for the GetSocial SDK's error type (im.getsocial.sdk.GetSocialError), which is not
// served; it carries the message that callers log.
package im.getsocial.sdk;

public class GetSocialError extends Exception {

    public GetSocialError(String message) {
        super(message);
    }
}
