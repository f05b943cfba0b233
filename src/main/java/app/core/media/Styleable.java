package app.core.media;

import com.pellania.pictureextractor.R;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public class Styleable {
    /**
     * ProgressCircle's attributes: 0 track colour, 1 stroke width, 2 progress colour, 3 text
     * colour.
     */
    public static final int[] ProgressCircleAttrs = {
            R.attr.circleTrackColor,
            R.attr.circleStrokeWidth,
            R.attr.circleProgressColor,
            R.attr.circleTextColor
    };
}
