/*
 * Checks that VideoListAdapter makes one row per VideoItem in its list. Each row's title and date
 * come from its item, and its play label comes from the text passed to the constructor. A row view
 * handed back for reuse must be refilled for its new position.
 */
package app.accounts;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.model.VideoItem;

import com.dalsano.android.mobile2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoListAdapterTest {

    @Test
    public void rowsFollowTheListWithThePlayLabel() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<VideoItem> videos = new ArrayList<>(Arrays.asList(
                new VideoItem("March", "2024-03", "https://www.broker.example/m.jpg", "idMarch"),
                new VideoItem("April", "2024-04", "https://www.broker.example/a.jpg", "idApril")));
        // The third constructor argument is the label that every row's play view shows.
        VideoListAdapter adapter = new VideoListAdapter(videos, activity.getApplicationContext(), "Play");

        assertEquals(2, adapter.getCount());
        // With no convertView the adapter inflates a fresh row, here filled from the second item.
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("April", ((TextView) row.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("2024-04", ((TextView) row.findViewById(R.id.videoDate)).getText().toString());
        assertEquals("Play", ((TextView) row.findViewById(R.id.videoPlay)).getText().toString());
        // A recycled row shows its new item.
        row = adapter.getView(0, row, new FrameLayout(activity));
        assertEquals("March", ((TextView) row.findViewById(R.id.videoTitle)).getText().toString());
    }
}
