/*
 * Holds one strip thumbnail: its source path, scale, strip position starting at 0, and cell width
 * in pixels.
 */
package app.media;

public class ThumbnailItem {

    public String path;
    public float scale;
    public float position = 0f;
    public int width;

    public ThumbnailItem(String path, float scale) {
        this.path = path;
        this.scale = scale;
    }
}
