/*
 * A transition that animates a view's bounds for 300 milliseconds and its scale and rotation
 * together.
 */
package ai.belvivia.android.utils;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class ImageTransformTransition extends TransitionSet {
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ImageTransformTransition() {
        // ORDERING_TOGETHER runs both transitions at once rather than one after the other.
        // ChangeTransform keeps its default duration.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds().setDuration(300)).addTransition(new ChangeTransform());
    }
}
