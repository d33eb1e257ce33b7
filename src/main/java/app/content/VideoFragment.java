/*
 * Shows a list of videos fetched as JSON and plays the chosen one in an embedded YouTube player
 * that takes the place of a banner. onCreateView sizes the banner to 16:9 at screen width, starts
 * player initialisation, and, if NetworkChecker passes, launches a BannerFetchTask. The task's
 * onFetchFinished callback parses rows into VideoItems and binds them to the ListView. Taps are
 * ignored until the player reports ready, which sets both player and playerReady. Player
 * fullscreen changes hide or restore the activity's toolbar and bottom navigation, and
 * handleBackPress lets the host leave fullscreen on back.
 */
package app.content;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.accounts.VideoListAdapter;
import app.model.VideoItem;
import app.task.BannerFetchTask;
import app.util.LocaleUtil;
import app.util.NetworkChecker;

import com.dalsano.android.mobile2.R;
import com.pierfrancescosoffritti.youtubeplayer.player.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.youtubeplayer.player.YouTubePlayerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoFragment extends Fragment implements BannerFetchTask.BannerFetchCallback {

    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    BannerFetchTask fetchTask;

    ImageView banner;
    /**
     * Set false in onCreateView and true only when the player fires onReady; the list's click
     * handler reads it.
     */
    Boolean playerReady;
    /**
     * Prefix joined to each entry's index-0 path to build the VideoItem's third argument.
     */
    String baseUrl = "https://www.broker.example";
    /**
     * Filled by onFetchFinished; list positions index into it directly.
     */
    ArrayList<VideoItem> videos;
    YouTubePlayerView playerView;
    /**
     * Null until onReady, so playVideo must only run once playerReady is true.
     */
    YouTubePlayer player;

    ListView videoList;

    public VideoFragment(){
    }

    private void playVideo(String videoId){
        Log.d("APPDEBUG", videoId);
        // Starts playback of the given id at second 0.
        player.loadVideo(videoId, 0);
    }

    /** Each view has its own player, so each is released with its view. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playerView.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(fetchTask != null)
            fetchTask.cancel(true);
    }

    /**
     * Returns true when the press was consumed by leaving player fullscreen, false to let the
     * activity handle back as usual.
     */
    public boolean handleBackPress(){
        if (playerView.isFullScreen()) {
            // you need to exit fullscreen mode first
            playerView.exitFullScreen();
            return true;
        }

        return false;
    }

    private void initPlayerListener(){
        // Registered only after init succeeds. On enter: landscape, toolbar and bottom navigation
        // gone, webView_container filling its parent, fullscreen window flag; on exit each is
        // reversed, with a wrap-content height.
        playerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                // entering fullscreen...
                if (getActivity() != null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                playerView.enterFullScreen();
                getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
                getActivity().findViewById(R.id.bottom_navigation).setVisibility(View.GONE);

                final RelativeLayout videoLayout = getActivity().findViewById(R.id.webView_container);
                // LinearLayout params here, whereas FullscreenWebFragment gives the same container
                // id FrameLayout params.
                videoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                videoLayout.requestLayout();
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                // exiting fullscreen...
                if (getActivity() != null)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                playerView.exitFullScreen();
                getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.bottom_navigation).setVisibility(View.VISIBLE);

                final RelativeLayout videoLayout = getActivity().findViewById(R.id.webView_container);
                videoLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                videoLayout.requestLayout();

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }

    private void fetchVideoList() {
        // When the check fails, no task starts and the list stays empty; nothing in this class
        // retries.
        if(NetworkChecker.checkNetwork(getActivity(), true)){
            fetchTask = new BannerFetchTask(this, getActivity(), true);
            fetchTask.execute("https://www.broker.example/includes/js/monthly_finance_channel_list.json");
        }
    }

    @Override
    public void onFetchFinished(JSONArray result){
        // A null result leaves the ListView without an adapter.
        if(result != null) {
            try {
                // Walks from last to first, so rows appear in reverse JSON order: entries [a, b,
                // c] give rows c, b, a.
                for(int i = result.length() - 1; i >= 0; i--) {
                    // Entries that are not arrays and empty entries are skipped. An entry with a
                    // missing index or no path segment is dropped without stopping the rest.
                    if (!(result.get(i) instanceof JSONArray)) continue;
                    JSONArray entry = result.getJSONArray(i);
                    if (entry.length() > 0) {
                        try {
                            // Index 3 is a link whose last path segment becomes the video id, so a
                            // link ending in /abc gives id abc; indices 2, 1 and 0 fill the other
                            // VideoItem fields in that order.
                            Uri videoUrl = Uri.parse(entry.getString(3));
                            String id = videoUrl.getLastPathSegment();
                            if (id != null) {
                                VideoItem item = new VideoItem(entry.getString(2), entry.getString(1), baseUrl + entry.getString(0), id);
                                videos.add(item);
                            }
                        } catch (NullPointerException e) {
                            Log.d("APPDEBUG", "processFinish: omitting video entry due to exception: "+e.getLocalizedMessage());
                            e.printStackTrace();
                        } catch (JSONException je){
                            Log.d("APPDEBUG", "processFinish: omitting video entry due to exception: "+je.getLocalizedMessage());
                            je.printStackTrace();
                        }
                    }
                }
                // Built after every entry is processed. videos is only reset in onCreateView, so a
                // second call here would append to the same list.
                VideoListAdapter adapter = new VideoListAdapter(videos, getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.video_play));
                videoList.setAdapter(adapter);
                videoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Before onReady a tap does nothing; afterwards the banner is hidden and
                        // the player view shown in its place.
                        if(playerReady) {
                            // position maps straight to videos because the adapter was built from
                            // this same list.
                            final VideoItem item = videos.get(position);
                            playVideo(item.getVideoId());
                            banner.setVisibility(View.GONE);
                            playerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFetchStarted(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Reset for each new view, since the new player view must report ready again.
        playerReady = false;
        View v =  inflater.inflate(R.layout.fragment_video, container, false);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        banner = v.findViewById(R.id.banner);
        // Height is width*9/16 in integer pixels: a 1080 px wide screen gives 9720/16 = 607 px.
        banner.getLayoutParams().height = width * 9 / 16;
        banner.setScaleType(ImageView.ScaleType.FIT_XY);

        playerView = v.findViewById(R.id.youtube_player_view);
        // initialize returns before the player is usable; the YouTubePlayer is only kept once
        // onReady fires.
        playerView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(final YouTubePlayer youTubePlayer) {
                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        player = youTubePlayer;
                        playerReady = true;
                    }
                });
                // The fullscreen listener is attached only after successful initialisation.
                initPlayerListener();
            }
        }, true);

        // The warning view is shown only when the language code is en.
        if(LocaleUtil.getLanguageCode(getActivity()).equals("en")) {
            v.findViewById(R.id.videoWarning).setVisibility(View.VISIBLE);
        }
        videoList = v.findViewById(R.id.videoList);
        videos = new ArrayList<>();

        // Called last so banner, videoList and videos exist before onFetchFinished can use them.
        fetchVideoList();

        return v;
    }
}
