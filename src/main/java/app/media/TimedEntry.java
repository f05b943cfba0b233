package app.media;

/**
 * A named entry with a timestamp; enabled starts true for every new entry.
 */
public class TimedEntry {

    public String name;
    public long timestamp;
    public boolean enabled = true;

    public TimedEntry(String name, long timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
}
