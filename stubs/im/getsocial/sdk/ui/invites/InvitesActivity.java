// Stand-in for the GetSocial SDK's invites screen: shows the system share sheet with the invite
// text and reports a completed share (result OK) or a cancel to InvitesViewBuilder's callback.
package im.getsocial.sdk.ui.invites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class InvitesActivity extends Activity {

    private static final int SHARE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName)
                .putExtra(Intent.EXTRA_TEXT, appName + ": https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivityForResult(Intent.createChooser(send, appName), SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHARE) {
            String channel = data != null && data.getComponent() != null ? data.getComponent().getPackageName() : "share";
            InvitesViewBuilder.report(resultCode == RESULT_OK ? channel : null, null);
            finish();
        }
    }
}
