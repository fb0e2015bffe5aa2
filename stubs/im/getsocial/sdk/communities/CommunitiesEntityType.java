// Stand-in for the GetSocial SDK's CommunitiesEntityType (SDK not served): what a feed belongs to.
package im.getsocial.sdk.communities;

public enum CommunitiesEntityType {
    TOPIC, GROUP, USER
}
