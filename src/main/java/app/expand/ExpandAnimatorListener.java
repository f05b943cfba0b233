package app.expand;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.transformation.ExpandableTransformationBehavior;

public class ExpandAnimatorListener extends AnimatorListenerAdapter {
    public final ExpandableTransformationBehavior behavior;

    public ExpandAnimatorListener(ExpandableTransformationBehavior behavior) {
this.behavior = behavior;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clears behavior.b_4 when the animation ends, including after a cancel, which is also
        // followed by onAnimationEnd.
        behavior.b_4 = null;
    }
}
