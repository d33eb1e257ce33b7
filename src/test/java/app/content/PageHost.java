/*
 * A test activity that hosts one fragment under the app theme, between views carrying the toolbar
 * and bottom_navigation ids, so pages that look those views up on their activity can find them.
 * show clears the file-provider roots held in StaticState, builds and starts the activity, and
 * sets the active network to connected Wi-Fi or mobile data. It then adds the page with commitNow,
 * so the page's views exist when show returns.
 */
package app.content;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dalsano.android.mobile2.R;
import com.dalsano.android.mobile2.StaticState;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A plain AppCompat activity showing one page between the main screen's toolbar and bottom bar. */
public class PageHost extends AppCompatActivity {
    /**
     * A generated id keeps the container from clashing with the ids the pages use.
     */
    private final int container = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the AppCompat setup and the page's views
        // are built with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        View toolbar = new View(this);
        toolbar.setId(R.id.toolbar);
        root.addView(toolbar);
        FrameLayout content = new FrameLayout(this);
        content.setId(container);
        // A height of 0 with weight 1 gives the content all the space left between the two bars.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        View bottomNavigation = new View(this);
        bottomNavigation.setId(R.id.bottom_navigation);
        root.addView(bottomNavigation);
        setContentView(root);
    }

    /** Starts a host on Wi-Fi (or on mobile data) showing the page. */
    static PageHost show(Fragment page, boolean wifi) throws Exception {
        // This runs before the activity is built, so the new host starts without file-provider
        // roots left over from an earlier test.
        StaticState.forgetFileProviderRoots();
        PageHost host = Robolectric.buildActivity(PageHost.class).setup().get();
        ConnectivityManager connectivity = host.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The network is set before the page is added, so the page sees it from its first
        // lifecycle call.
        host.getSupportFragmentManager().beginTransaction().add(host.container, page).commitNow();
        return host;
    }
}
