package com.dordetro.lazyshopper;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own TabHost shadow keeps the tab indicators out of the
 * TabWidget, where a device puts them. These shadows, named in robolectric.properties, take the
 * place of its TabHost and TabSpec shadows and shadow nothing, so the framework's TabHost runs as
 * it does on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
