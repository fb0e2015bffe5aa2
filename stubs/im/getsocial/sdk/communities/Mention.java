// Stand-in for the GetSocial SDK's Mention (SDK not served): a user mentioned in an activity. The
// files only pass it on.
package im.getsocial.sdk.communities;

public final class Mention {
}
