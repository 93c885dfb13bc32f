package com.melmerel.twins;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow only counts the shown child and starts
 * no animation, so the screens' fade (whose end TransitionHandler waits for) never ran. This
 * empty shadow, named in robolectric.properties, lets the real ViewAnimator run as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
