package app.media;

public class VideoItem {

    public String title;
    public String size;
    public String duration;
    public String path;
    public String album;
    public long dateAdded;
    public boolean checked = false;
    public boolean enabled = true;
    public boolean hidden = false;

    /**
     * The argument order differs from the field order, with album before path. checked and hidden
     * always start false.
     */
    public VideoItem(String title, String size, String duration, String album, String path, long dateAdded, boolean enabled) {
        this.title = title;
        this.size = size;
        this.duration = duration;
        this.path = path;
        this.album = album;
        this.dateAdded = dateAdded;
        this.enabled = enabled;
    }
}
