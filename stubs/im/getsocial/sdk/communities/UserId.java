// Stand-in for the GetSocial SDK's UserId (SDK not served).
package im.getsocial.sdk.communities;

public final class UserId {

    private final String id;

    private UserId(String id) {
        this.id = id;
    }

    public static UserId create(String id) {
        return new UserId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
