// Stand-in for the GetSocial SDK's User (SDK not served): the author of an activity. The files
// only pass it on.
package im.getsocial.sdk.communities;

public final class User {
}
