// Stand-in for the GetSocial SDK's ActivitiesQuery (SDK not served): which feed to read.
package im.getsocial.sdk.communities;

public final class ActivitiesQuery {

    private final String source;

    private ActivitiesQuery(String source) {
        this.source = source;
    }

    public static ActivitiesQuery activitiesInGroup(String groupId) {
        return new ActivitiesQuery("group " + groupId);
    }

    public static ActivitiesQuery activitiesInTopic(String topicId) {
        return new ActivitiesQuery("topic " + topicId);
    }

    public static ActivitiesQuery feedOf(UserId userId) {
        return new ActivitiesQuery("user " + userId);
    }

    @Override
    public String toString() {
        return source;
    }
}
