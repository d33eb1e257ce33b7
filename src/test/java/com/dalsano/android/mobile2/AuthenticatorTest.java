/*
 * Runs the authenticator screens end to end against the local backend and a newly initialized
 * database. The tests cover live codes and the countdown in the list, the empty and rooted-device
 * states, unreadable accounts, and adding accounts by link, QR scan and manual entry. They also
 * cover renaming and deleting, the diagnostics, settings and how-to menus, and the exported
 * picker. setUp starts the backend, installs the keystore provider and sets up the database before
 * each test; tearDown resets the backend and the scanner image property. Database and time-sync
 * work runs off the main thread, so inserts go through Await.inBackground and checks poll with
 * Await.until. Expected codes come from OtpGenerator on the same secret and the app's server time.
 */
package com.dalsano.android.mobile2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.totp.OtpGenerator;
import app.util.ServerTimeSync;

import backend.BackendServer;

import com.dalsano.android.mobile2.persistence.database.AppDatabase;
import com.dalsano.android.mobile2.ui.ProgressIndicator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dao.AccountDao;

import java.io.File;
import java.io.FileOutputStream;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import keystore.AndroidKeyStoreProvider;

import model.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    /**
     * Base32 secret of every inserted account and of the expected codes.
     */
    static final String SECRET = "JBFHX9CSUMMI2IFV";
    final Application app = RuntimeEnvironment.getApplication();
    AccountDao dao;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        AndroidKeyStoreProvider.install();
        // The database is reset and initialized again, so each test starts with no accounts.
        StaticState.forgetDatabase();
        AppDatabase.initialize(app);
        dao = AppDatabase.getInstance().accountDao();
    }

    @After
    public void tearDown() {
        // Undoes backend changes such as the clock offset, and removes the scanner image so later
        // tests do not scan it.
        BackendServer.reset();
        System.clearProperty(ZXingScannerView.IMAGE_PROPERTY);
    }


    Account add(String name, String secret) throws Exception {
        Account account = new Account();
        // The issuer is set to empty rather than left unset.
        account.setIssuer("");
        account.setName(name);
        account.setSecret(secret);
        // The insert runs off the main thread, and the call returns once it is done.
        Await.inBackground(() -> dao.insert(account));
        return account;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String code(long time) {
        // Uses 30 s steps and 6 digits, as the list does; for example, time 65000 ms is step 2.
        return OtpGenerator.generateTotp(SECRET, time / 30000, 6);
    }

    /** Sets the stand-in server's clock this far into a 30 s step and syncs the app's server time to it. */
    static void moveToStepTime(long msIntoStep) throws Exception {
        long now = ServerTimeSync.getInstance().getServerTime();
        // Example: if server time is 12000 ms into its step and msIntoStep is 5000, the target
        // lies 7000 ms before now, 5 s into the same step. The offset is that target minus the
        // local clock. Values past 30000 land in the next step, so 35000 is 5 s into it.
        long offset = now - Math.floorMod(now, 30000L) + msIntoStep - System.currentTimeMillis();
        BackendServer.setClockOffset(offset);
        ServerTimeSync.getInstance().syncTime();
        // Waits until the app's server time is within 300 ms of the local clock plus the new
        // offset.
        Await.until("app synced to the server clock", () -> Math.abs(ServerTimeSync.getInstance().getServerTime() - System.currentTimeMillis() - offset) < 300);
        // A short real pause and a main-looper drain let the rows redraw for the new time.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int barPixel(View row) {
        View bar = row.findViewById(R.id.progress);
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // The top-left pixel gives the bar's drawn colour.
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void listShowsLiveCodesWithCountdown() throws Exception {
        add("alice", SECRET);
        ActivityController<AccountListingActivity> controller =
                Robolectric.buildActivity(AccountListingActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.accounts_list);
        // Rows appear only after the asynchronous load.
        Await.until("row shown", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("alice", text(row, R.id.account_name));

        moveToStepTime(5000);
        long now = ServerTimeSync.getInstance().getServerTime();
        assertEquals(code(now), text(row, R.id.otp_pin));
        // 5 s into the step leaves 25 of 30 s, about 0.83.
        assertEquals(25f / 30, ((ProgressIndicator) row.findViewById(R.id.progress)).getProgress(), 0.05);
        // With most of the step left, the bar uses the normal colour.
        assertEquals(app.getColor(R.color.progress_bar_color), barPixel(row));

        // At 25 s into the same step the code stays the same, and with 5 s left the bar turns to
        // the danger colour.
        moveToStepTime(25000);
        assertEquals(code(now), text(row, R.id.otp_pin));
        assertEquals(app.getColor(R.color.progress_bar_danger_color), barPixel(row));

        // From about 25 s into the step, 35000 lands 5 s into the next step, so a new code is
        // shown.
        moveToStepTime(35000);
        String next = code(ServerTimeSync.getInstance().getServerTime());
        assertEquals(next, text(row, R.id.otp_pin));
        assertTrue(!next.equals(code(now)));

        // Once the activity is paused, a further move of a whole step (to 5 s into the step after
        // next) no longer updates the row.
        controller.pause();
        moveToStepTime(35000);
        assertEquals(next, text(row, R.id.otp_pin));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Texts of the Snackbars shown in the activity. */
    static String snackbars(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.findViewById(android.R.id.content), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Each Snackbar message, found by the material snackbar_text id anywhere below the content
        // view, is appended followed by a |.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static AccountListingActivity listing(Intent intent) {
        return Robolectric.buildActivity(AccountListingActivity.class, intent).setup().get();
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.accounts_list);
    }

    static String qrImage(String text) throws Exception {
        // The QR matrix is painted pixel by pixel into a 300 by 300 PNG; its path is later passed
        // to the scanner view through a system property.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File file = File.createTempFile("scan", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void emptyListShowsHowItWorksButton() throws Exception {
        AccountListingActivity activity = listing(null);
        View button = activity.findViewById(R.id.how_it_works_button);
        // With no accounts the list is hidden, and the how-it-works button opens HowToActivity.
        Await.until("empty list hidden", () -> list(activity).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(HowToActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rootedDeviceShowsWarningAndDismissingFinishes() throws Exception {
        // The test-keys build tag makes the app treat the device as rooted: no list is shown, only
        // a warning whose dismissal finishes the activity.
        ShadowBuild.setTags("test-keys");
        AccountListingActivity activity = listing(null);
        assertNull(list(activity));
        assertEquals(app.getString(R.string.root_dialog_title), dialogText(androidx.appcompat.R.id.alertTitle));
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableAccountsAreOfferedForDeletion() throws Exception {
        // The account is marked encrypted with a key this device did not make, so it cannot be
        // read. The readable account is still listed, and the neutral button deletes the other
        // one.
        Account lost = new Account();
        lost.setName("lost");
        lost.setKey("not encrypted by this device");
        lost.setSecretKeyEncrypted(true);
        Await.inBackground(() -> dao.insert(lost));
        add("alice", SECRET);
        AccountListingActivity activity = listing(null);
        Await.until("row and dialog shown", () -> list(activity).getChildCount() == 1 && dialog() != null);
        assertEquals("alice", text(list(activity).getChildAt(0), R.id.account_name));
        assertEquals(app.getString(R.string.incomplete_data_detected_message), dialogText(android.R.id.message));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Await.until("unreadable account deleted", () -> names().equals(List.of("alice")));
    }

    List<String> names() throws Exception {
        return Await.inBackground(() -> dao.getAll().stream().map(Account::getName).collect(Collectors.toList()));
    }

    @Test
    public void addsAccountFromLinkAfterConfirming() throws Exception {
        String otpauth = "otpauth://totp/Acme:alice?secret=" + SECRET;
        // Each of the three link forms, sent as a browsable VIEW intent, resolves to the listing
        // activity.
        for (String link : new String[]{otpauth, "boomauth://open", "https://www.broker.example/link/otpauth?uri=" + Uri.encode(otpauth)}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(link, AccountListingActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
        // The wrapped form carries the otpauth link encoded in its uri parameter; the confirmation
        // dialog must be accepted before the account is stored.
        AccountListingActivity activity = listing(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.broker.example/link/otpauth?uri=" + Uri.encode(otpauth))));
        assertEquals(app.getString(R.string.add_account_title), dialogText(androidx.appcompat.R.id.alertTitle));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("row added", () -> list(activity).getChildCount() == 1);
        assertEquals("alice", text(list(activity).getChildAt(0), R.id.account_name));
        assertTrue(snackbars(activity).contains(app.getString(R.string.add_account_message)));

        // The short secret is refused with a message, and nothing is added.
        listing(new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/Acme:bob?secret=JBSW1")));
        assertEquals(app.getString(R.string.key_not_recognized), dialogText(android.R.id.message));
        assertEquals(List.of("alice"), names());
    }

    @Test
    public void scanAddsAccountThroughScannerResult() throws Exception {
        // The device needs the camera feature before scanning goes ahead; item 0 of the add dialog
        // is scanning.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AccountListingActivity activity = listing(null);
        shadowOf(activity).clickMenuItem(R.id.add_account);
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered by calling the callback with request code 100, the code of the
        // camera request. The scanner then starts for a result with code 200.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, scan.requestCode);

        String text = "otpauth://totp/Acme:carol?secret=" + SECRET;
        // The scanner view takes its frame from this image file.
        System.setProperty(ZXingScannerView.IMAGE_PROPERTY, qrImage(text));
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner returns the decoded text as the result's data and finishes.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(text, shadowOf(scanner).getResultIntent().getDataString());

        // Hands the scanner's result back to the listing, which adds the account.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Await.until("row added", () -> list(activity).getChildCount() == 1);
        assertEquals("carol", text(list(activity).getChildAt(0), R.id.account_name));
    }

    @Test
    public void scanNeedsCameraAndPermission() throws Exception {
        // Without the camera feature set, scanning stops at a Snackbar and asks for no permission.
        AccountListingActivity activity = listing(null);
        shadowOf(activity).clickMenuItem(R.id.add_account);
        dialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(snackbars(activity).contains(app.getString(R.string.camera_not_found)));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A denied camera permission shows an explanation dialog and starts nothing.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.please_provide_permission_for_camera_access), dialogText(androidx.appcompat.R.id.alertTitle));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void manualEntryStoresAccountAndListShowsIt() throws Exception {
        AccountListingActivity activity = listing(null);
        shadowOf(activity).clickMenuItem(R.id.add_account);
        // Item 1 is manual entry, started for a result with code 201.
        dialog().getListView().performItemClick(null, 1, 0);
        ShadowActivity.IntentForResult entry = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, entry.requestCode);
        AccountManualEntryActivity screen = Robolectric.buildActivity(AccountManualEntryActivity.class, entry.intent).setup().get();
        TextView name = screen.findViewById(R.id.account_name);
        TextView key = screen.findViewById(R.id.secret_key);
        // A blank name is refused with a dialog, even with a valid key.
        name.setText(" ");
        key.setText(SECRET);
        screen.findViewById(R.id.submit_button).performClick();
        assertEquals(app.getString(R.string.invalid_account), dialogText(android.R.id.message));

        // Input filters refuse a whole edit, so a name with a colon or a key with ! leaves the
        // field empty.
        name.setText("da:ve");
        assertEquals("", name.getText().toString());
        name.setText("dave");
        key.setText("jbsw!");
        assertEquals("", key.getText().toString());
        // The key is reformatted as it is typed: hyphen, padding and spacing are dropped, and the
        // text is lowercased and grouped by four, so "JBSW-Y3DP EHPK3PXP=" becomes "jbsw y3dp ehpk
        // 3pxp".
        key.setText("JBSW-Y3DP EHPK3PXP=");
        assertEquals("jbsw y3dp ehpk 3pxp", key.getText().toString());
        screen.findViewById(R.id.submit_button).performClick();
        Await.until("entry saved", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // RESULT_OK with no data makes the listing reload its rows.
        shadowOf(activity).receiveResult(entry.intent, Activity.RESULT_OK, null);
        Await.until("row added", () -> list(activity).getChildCount() == 1);
        View row = list(activity).getChildAt(0);
        assertEquals("dave", text(row, R.id.account_name));
        assertEquals(code(ServerTimeSync.getInstance().getServerTime()), text(row, R.id.otp_pin));
    }

    @Test
    public void renamesAndDeletesRow() throws Exception {
        add("alice", SECRET);
        AccountListingActivity activity = listing(null);
        Await.until("row shown", () -> list(activity).getChildCount() == 1);
        // A blank name is refused and the old name kept, then "carol" replaces it. A row click
        // opens the row's menu, whose item 0 renames.
        for (String newName : new String[]{"  ", "carol"}) {
            list(activity).getChildAt(0).performClick();
            dialog().getListView().performItemClick(null, 0, 0);
            ((TextView) dialog().findViewById(android.R.id.text1)).setText(newName);
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Await.until("rename answered", () -> snackbars(activity).contains(app.getString(newName.isBlank() ? R.string.invalid_account : R.string.edit_account_message)));
            assertEquals(List.of(newName.isBlank() ? "alice" : newName), names());
        }
        assertEquals("carol", text(list(activity).getChildAt(0), R.id.account_name));

        // A long click opens a menu whose item 1 deletes, after a confirmation.
        list(activity).getChildAt(0).performLongClick();
        dialog().getListView().performItemClick(null, 1, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("row deleted", () -> snackbars(activity).contains(app.getString(R.string.delete_account_message, "carol")));
        assertEquals(List.of(), names());
        // Once the last row is gone, the how-it-works button shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.how_it_works_button).getVisibility());
    }

    @Test
    public void diagnosticsDateSettingsHowToAndBack() throws Exception {
        AccountListingActivity activity = listing(null);
        shadowOf(activity).clickMenuItem(R.id.check_date_and_time);
        DiagnosticsActivity diagnostics = Robolectric.buildActivity(DiagnosticsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView rows = diagnostics.findViewById(R.id.diagnostics_recycler_view);
        // Waits for four rows, with the fourth reading 0.
        Await.until("rows shown", () -> rows.getChildCount() == 4 && text(rows.getChildAt(3), android.R.id.text2).equals("0"));
        BackendServer.setClockOffset(3600_000L);
        ServerTimeSync.getInstance().syncTime();
        // A 3600000 ms offset shows as 3600 on the third row, within 1.
        Await.until("server time shown", () -> Math.abs(Double.parseDouble(text(rows.getChildAt(2), android.R.id.text2)) - 3600) < 1);
        // The second row shows the server time in medium date and time format.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
                new Date(ServerTimeSync.getInstance().getServerTime())), text(rows.getChildAt(1), android.R.id.text2));

        shadowOf(activity).clickMenuItem(R.id.date_and_time_settings);
        // The settings item opens the system date settings.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.howto);
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // How-to loads a page bundled in the app's assets.
        assertEquals("file:///android_asset/howto.html", shadowOf((WebView) howTo.findViewById(R.id.howto_webview)).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("howto.html").readAllBytes()).contains("How it works"));

        activity.onBackPressed();
        // Back on the listing finishes it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerReturnsPickedCodeToCaller() throws Exception {
        // The picker must be exported so that other apps can start it.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, PickOTPActivity.class), 0).exported);
        add("alice", SECRET);
        PickOTPActivity picker = Robolectric.buildActivity(PickOTPActivity.class).setup().get();
        RecyclerView rows = picker.findViewById(R.id.accountsRecyclerView);
        Await.until("row shown", () -> rows.getChildCount() == 1);
        String shown = text(rows.getChildAt(0), R.id.otp_pin);
        assertEquals(code(ServerTimeSync.getInstance().getServerTime()), shown);
        rows.getChildAt(0).performClick();
        // The result code is 1 rather than RESULT_OK, with the shown code in the otp extra.
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(shown, shadowOf(picker).getResultIntent().getStringExtra("otp"));
        assertTrue(picker.isFinishing());
    }
}
