package app.media;

/**
 * A named entry with its MediaStore _ID; external starts true for every new entry.
 */
public class TimedEntry {

    public String name;
    public long id;
    public boolean external = true;

    public TimedEntry(String name, long id) {
        this.name = name;
        this.id = id;
    }
}
