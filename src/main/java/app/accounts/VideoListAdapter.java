/*
 * Backs a ListView with the given VideoItem list, inflating item_video rows that show the title,
 * the date and the same play label. The list reference is held as passed, so changes to it show
 * once the owner calls notifyDataSetChanged.
 */
package app.accounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.VideoItem;

import com.dalsano.android.mobile2.R;

import java.util.ArrayList;

/**
 * Rows of the video list, in the list's order: title, date and the play label.
 */
public class VideoListAdapter extends BaseAdapter {
    private final ArrayList<VideoItem> videos;
    private final Context context;
    private final String playLabel;

    public VideoListAdapter(ArrayList<VideoItem> videos, Context context, String playLabel) {
        this.videos = videos;
        this.context = context;
        this.playLabel = playLabel;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoItem getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. All three text views are set again below, so no text from its
        // previous video remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        VideoItem video = videos.get(position);
        ((TextView) row.findViewById(R.id.videoTitle)).setText(video.getTitle());
        ((TextView) row.findViewById(R.id.videoDate)).setText(video.getDate());
        ((TextView) row.findViewById(R.id.videoPlay)).setText(playLabel);
        return row;
    }
}
