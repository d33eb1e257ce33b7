/*
 * Robolectric tests of MigrationPrompt: when the default preferences hold a biometric login token,
 * showIfNeeded shows an AlertDialog, and confirming it removes the token, marks the migration
 * completed and runs the callback once. With no token, it marks completion without a dialog or a
 * callback. Completion is checked through new MigrationPrompt instances, so the tests expect it to
 * be kept in storage rather than in one object, and a later showIfNeeded must then leave a new
 * token alone.
 */
package migration;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationPromptTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * Counts how often the completion callback runs; an AtomicInteger lets the method reference
     * held in the final field change the count.
     */
    private final AtomicInteger completions = new AtomicInteger();
    private final Runnable onCompleted = completions::incrementAndGet;

    @Test
    public void oldTokenIsDroppedOnceTheUserConfirms() {
        prefs.edit().putString("BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY", "old").commit();

        new MigrationPrompt(activity).showIfNeeded("title", "message", onCompleted);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(new MigrationPrompt(activity).isCompleted());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the preferences and the counter
        // are checked after it has finished.
        shadowOf(activity.getMainLooper()).idle();
        assertNull(prefs.getString("BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY", null));
        assertTrue(new MigrationPrompt(activity).isCompleted());
        assertEquals(1, completions.get());

        // Done once: a later token made with the new keys is kept and nothing is shown.
        prefs.edit().putString("BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY", "new").commit();
        new MigrationPrompt(activity).showIfNeeded("title", "message", onCompleted);
        // Still the same dialog object: the second showIfNeeded created no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("new", prefs.getString("BIOMETRIC_LOGIN_TOKEN_PREFERENCE_KEY", null));
    }

    @Test
    public void withoutTokenItCompletesSilently() {
        new MigrationPrompt(activity).showIfNeeded("title", "message", onCompleted);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(new MigrationPrompt(activity).isCompleted());
        // Zero, unlike the confirmed case: completing without a dialog does not run the callback.
        assertEquals(0, completions.get());
    }
}
