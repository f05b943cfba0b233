package app.expand;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.transformation.ExpandableBehavior;

import c.c.b.b.h.b_2;

public class ExpandPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
    public final ExpandableBehavior behavior;
    public final View anchorView;
    public final int expandedState;
    public final b_2 expansion;

    public ExpandPreDrawListener(ExpandableBehavior behavior, View anchorView, int expandedState, b_2 expansion) {
this.behavior = behavior;
this.anchorView = anchorView;
this.expandedState = expandedState;
this.expansion = expansion;
    }

    @Override
    public boolean onPreDraw() {
        // Removed before the state check, so this runs for one pre-draw pass only, whatever the
        // outcome.
        anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Continue only if the behavior is still in the state given to this listener.
        if (behavior.a == expandedState) {
            behavior.a((View) expansion, anchorView, expansion.a(), false);
        }
        // Returning false cancels this drawing pass; since the listener is gone, the next pass
        // draws normally.
        return false;
    }
}
