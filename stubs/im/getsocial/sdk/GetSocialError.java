// Stand-in for the GetSocial SDK's GetSocialError (SDK not served): a failed SDK call and its
// message.
package im.getsocial.sdk;

public class GetSocialError extends Exception {

    public GetSocialError(String message) {
        super(message);
    }
}
