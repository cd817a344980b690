/*
 * Robolectric's own shadow of TabHost keeps a list of tab specs and shows no tab widget and no tab
 * content; this shadow, named in robolectric.properties, lets Android's TabHost run instead, so the
 * working screen's tab host shows its tabs and builds each tab's page as on a device.
 */
package robohost;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * No method is shadowed, so every TabHost call runs Android's own code.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** Lets TabHost.TabSpec run too. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
