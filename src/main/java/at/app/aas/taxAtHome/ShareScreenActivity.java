/*
 * Lets the user share the app through GetSocial's invite view and counts the invitations that go
 * through. onCreate sets up the toolbar with an up arrow and keeps the default preferences for the
 * invite callback. The up arrow and back both finish the activity.
 */
package at.app.aas.taxAtHome;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import im.getsocial.sdk.GetSocialError;
import im.getsocial.sdk.ui.invites.InviteUiCallback;
import im.getsocial.sdk.ui.invites.InvitesViewBuilder;

import analytics.AnalyticsTracker;

public class ShareScreenActivity extends AppCompatActivity {

    private AnalyticsTracker tracker;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharescreen);

        tracker = new AnalyticsTracker(this);

        final Toolbar toolbar = findViewById(R.id.add_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.nd_action_love));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The invite callback in shareApp reads and writes the friend counter through this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow closes the screen, and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            closeScreen();
        }

        return super.onOptionsItemSelected(item);

    }

    public void shareApp(View view){
        // An analytics event is logged before the GetSocial invite view opens. The callback then
        // handles the result for each channel.
        tracker.logEvent("start_share", "ShareScreen");
        InvitesViewBuilder builder = InvitesViewBuilder.create();
        builder.setInviteCallback(new InviteUiCallback() {
            @Override
            public void onComplete(String channelId) {
                Log.i("GetSocial", String.format("Invitation via %s was sent",channelId));
                // Each completed invitation adds one to invited_friends_count, which starts at 0,
                // and then thanks the user. Cancels and errors are only logged.
                int count = prefs.getInt("invited_friends_count", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("invited_friends_count", ++count);
                editor.apply();
                Toast.makeText(ShareScreenActivity.this,"Danke für das Teilen der App mit deinen Freunden!",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(String channelId) {
                Log.i("GetSocial", String.format("Invitation via %s was cancelled",channelId));
            }

            @Override
            public void onError(String channelId, GetSocialError error) {
                Log.e("GetSocial", String.format("Invitation via %s failed, error: ",channelId) + error.getMessage());
            }
        });
        builder.show();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

}
