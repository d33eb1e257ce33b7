package app.model;

/**
 * One entry of the video list: its title and date as shown, the thumbnail's URL and the YouTube
 * video id.
 */
public class VideoItem {
    private final String title;
    private final String date;
    private final String imageUrl;
    private final String videoId;

    public VideoItem(String title, String date, String imageUrl, String videoId) {
        this.title = title;
        this.date = date;
        this.imageUrl = imageUrl;
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getVideoId() {
        return videoId;
    }
}
