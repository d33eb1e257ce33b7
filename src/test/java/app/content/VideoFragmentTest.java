/*
 * Drives VideoFragment inside a PageHost with the backend server running, from the fetched video
 * list through a tap, the player's full-screen mode and Back handling, to the player's release
 * when another fragment replaces the page. The second test shows the page without starting the
 * server and feeds rows to onFetchFinished by hand, so it checks row filtering without any
 * network. The player view keeps its received calls as strings in `calls`, and the tests assert on
 * those strings.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.model.VideoItem;

import backend.BackendServer;

import com.dalsano.android.mobile2.Await;
import com.dalsano.android.mobile2.R;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

    @Test
    public void listFromServerPlaysTappedVideoAndBackLeavesFullScreen() throws Exception {
        BackendServer.start();
        VideoFragment page = new VideoFragment();
        // The second argument is true here and false in the offline test, where the list gets no
        // adapter until onFetchFinished is called directly.
        PageHost host = PageHost.show(page, true);
        ListView list = host.findViewById(R.id.videoList);
        // The adapter is set only once the fetch has delivered its rows, so the test polls for it
        // instead of asserting at once.
        Await.until("the list is shown", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 holds the newest of the three server entries.
        VideoItem newest = (VideoItem) list.getAdapter().getItem(0);
        assertEquals("Dls4jn2024c", newest.getVideoId());
        assertEquals(View.VISIBLE, host.findViewById(R.id.videoWarning).getVisibility());

        YouTubePlayerView player = host.findViewById(R.id.youtube_player_view);
        // Tapping position 2 loads that entry's video from offset 0.0 seconds, which the player
        // records as "loadVideo Dls4pr2024a 0.0".
        shadowOf(list).performItemClick(2);
        assertTrue(player.calls.contains("loadVideo Dls4pr2024a 0.0"));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.banner).getVisibility());

        // The player's full-screen button, then Back.
        player.enterFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        assertEquals(View.GONE, host.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.bottom_navigation).getVisibility());
        // In full screen the player container fills its parent; Back restores WRAP_CONTENT below.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, host.findViewById(R.id.webView_container).getLayoutParams().height);
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The first Back is consumed by leaving full screen and returns true; with nothing left to
        // undo, the second returns false so the host would handle it.
        assertTrue(page.handleBackPress());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());
        assertEquals(View.VISIBLE, host.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, host.findViewById(R.id.webView_container).getLayoutParams().height);
        assertFalse(page.handleBackPress());

        // Another page over it ends this view, and its player with it.
        host.getSupportFragmentManager().beginTransaction().replace(page.getId(), new Fragment()).addToBackStack(null).commit();
        // Runs the replacement now so the page's view is torn down before the release call is
        // checked.
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(player.calls.contains("release"));
    }

    @Test
    public void offlineFetchesNothingAndBadEntriesAreSkipped() throws Exception {
        VideoFragment page = new VideoFragment();
        PageHost host = PageHost.show(page, false);
        ListView list = host.findViewById(R.id.videoList);
        // Waits until the player is set up so that the null adapter shows no rows came in, not
        // that setup had not yet finished.
        Await.until("the player is ready", () -> page.playerReady);
        assertNull(list.getAdapter());

        // Only the first row has four fields and a URL with an id after the slash; the empty row,
        // the three-field row and the URL with an empty id are skipped, leaving one item, "Ok1".
        page.onFetchFinished(new JSONArray("[[\"/a.png\", \"d\", \"t\", \"https://youtu.be/Ok1\"], [],"
                + " [\"/b.png\", \"d\", \"t\"], [\"/c.png\", \"d\", \"t\", \"https://youtu.be/\"]]"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ok1", ((VideoItem) list.getAdapter().getItem(0)).getVideoId());
    }
}
