// Stand-in for the GetSocial SDK's CommunitiesAction (SDK not served): what a user may do with an
// entity. The codes are the SDK's (post 0, react 1, comment 2).
package im.getsocial.sdk.communities;

public enum CommunitiesAction {
    POST, REACT, COMMENT
}
