/*
 * Integer fraction; FrameDecoder's frameSize gives seconds per timestamp unit.
 */
package app.videoframes;

public class Ratio
{
    public int numerator;
    public int denominator;

    public Ratio(int num, int den)
    {
        numerator = num;
        denominator = den;
    }
}
