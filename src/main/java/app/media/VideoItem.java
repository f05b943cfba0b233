package app.media;

public class VideoItem {

    public String title;
    public String size;
    public String duration;
    public String path;
    public String album;
    public long id;
    public boolean checked = false;
    public boolean external = true;
    public boolean copied = false;

    /**
     * The argument order differs from the field order, with album before path. checked and copied
     * always start false.
     */
    public VideoItem(String title, String size, String duration, String album, String path, long id, boolean external) {
        this.title = title;
        this.size = size;
        this.duration = duration;
        this.path = path;
        this.album = album;
        this.id = id;
        this.external = external;
    }
}
