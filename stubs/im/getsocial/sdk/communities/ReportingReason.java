// Stand-in for the GetSocial SDK's ReportingReason (SDK not served).
package im.getsocial.sdk.communities;

public enum ReportingReason {
    SPAM, INAPPROPRIATE_CONTENT
}
