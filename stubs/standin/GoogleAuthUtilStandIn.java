// Stand-in for Play services' token service (GoogleAuthUtil, a sign-in service that can't run here): a Robolectric
// shadow, loaded for every run by robolectric.properties, that gives the signed-in account a local token, which
// the Drive stand-in accepts.
package standin;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class GoogleAuthUtilStandIn {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "local-token-" + accountName;
    }
}
