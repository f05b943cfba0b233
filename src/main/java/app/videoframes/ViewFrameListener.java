/*
 * Lets FrameDecoder reach the FrameView whose bitmap and player it updates.
 */
package app.videoframes;

public class ViewFrameListener implements FrameDecoder.FrameListener
{
    public final FrameView view;

    public ViewFrameListener(FrameView owner)
    {
        view = owner;
    }
}
