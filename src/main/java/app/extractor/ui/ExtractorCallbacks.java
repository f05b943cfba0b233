/*
 * Holds the frames fragment as an ActionCallback; it overrides no methods.
 */
package app.extractor.ui;

public class ExtractorCallbacks implements ActionCallback{
    public final VideoFramesFragment owner;
    public ExtractorCallbacks(VideoFramesFragment owner){
        this.owner = owner;
    }
}
