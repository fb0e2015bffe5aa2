// Stand-in for the GetSocial SDK's GetSocialActivity (SDK not served): a feed post with its id and
// the current user's reactions.
package im.getsocial.sdk.communities;

import java.util.HashSet;
import java.util.Set;

public final class GetSocialActivity {

    private final String id;
    private final Set<String> myReactions = new HashSet<>();

    public GetSocialActivity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Set<String> getMyReactions() {
        return myReactions;
    }
}
