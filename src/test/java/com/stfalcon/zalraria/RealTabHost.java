/*
 * Neither class declares an @Implementation method, so every TabHost and TabSpec call falls
 * through to the real framework code. ShadowViewGroup supplies the ordinary view-group shadow
 * underneath. Spec is nested so that both classes can be listed together in one @Config.
 */
package com.stfalcon.zalraria;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host's part for screens with a TabHost: Robolectric's own TabHost shadow keeps tab specs in a list and makes no
 * tab views, unlike a device. These empty shadows (use with @Config(shadows = {RealTabHost.class,
 * RealTabHost.Spec.class})) let TabHost and TabSpec run their own framework code.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
