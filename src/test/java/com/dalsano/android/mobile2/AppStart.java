/*
 * Runs the app in Robolectric from a chosen intent and records what ends up on screen. The
 * backends, the keystore provider and every manifest content provider are set up first. The intent
 * comes from start.link, else start.activity, else the launcher. Each resolved activity is built
 * and run with about 4 s of real and looper time, and whatever it starts next is followed, up to
 * five hops. The last activity's view tree, and that of a showing dialog, are printed and drawn
 * into one PNG.
 */
package com.dalsano.android.mobile2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;

import keystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README, "## Start"), not a test: runs the app in Robolectric as Android would, from
 * the launcher intent, -Dstart.activity=ClassName (exported) or -Dstart.link=URL (a VIEW intent);
 * prints the visible screen's view tree and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host's part at process start: the servers and the keystore are there before the
        // Application is created, and each provider of the manifest is created and attached.
        BackendServer.start();
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // Providers are loaded by class name, so one missing from the classpath ends the run with
        // ClassNotFoundException.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        String link = System.getProperty("start.link");
        String name = System.getProperty("start.activity");
        Intent intent;
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        } else if (name != null) {
            // A bare name gets the package prefixed, so "Main" becomes the package name plus
            // ".Main"; a name with a dot is used as is.
            intent = new Intent().setClassName(app, name.contains(".") ? name : app.getPackageName() + "." + name);
        } else {
            // This is null when there is no launcher activity; the loop then never runs and
            // nothing is drawn.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        Activity activity = null;
        // Five hops bound a chain of activities that keep starting each other.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            // setPackage limits resolution to this app and changes the intent itself.
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
            ActivityInfo info = resolved == null ? null : resolved.activityInfo;
            // Only the first activity, started from outside, must be exported; later hops come
            // from within the app.
            if (info == null || (activity == null && !info.exported)) {
                System.out.println("No (exported) activity of this app takes " + intent);
                break;
            }
            System.out.println("Starting " + info.name + " for " + intent);
            activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            // The clock and the real time run on together, for the splash and for background work.
            for (int tick = 0; tick < 40; tick++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // This is null when the activity started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (activity == null) {
            return;
        }
        View screen = activity.getWindow().getDecorView();
        // With w360dp-h640dp at xhdpi (2x density), the decor view is about 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        print(screen, "");
        // A dialog has its own window outside the decor view, so it is printed and drawn
        // separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            System.out.println("Dialog on top:");
            print(top, "");
            // Half-transparent black dims the screen beneath the dialog.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog; for example, a 600 pixel wide dialog on a 720 pixel screen moves
            // 60 pixels right.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The relative path resolves against the working directory; without a target directory
        // there, the stream cannot be opened.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }

    /** One line a visible view: class, id name, and its text or page. */
    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry throw Resources.NotFoundException, a
                // RuntimeException, and are printed as numbers instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                line.append(" #").append(view.getId());
            }
        }
        // Only one detail is added: non-empty text first, then a WebView's URL, then the content
        // description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof WebView) {
            line.append(" url=").append(((WebView) view).getUrl());
        } else if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
