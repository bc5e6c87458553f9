package com.dordetro.lazyshopper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: a device's ActivityThread runs the activities of a tab (TabHost with an intent)
 * inside their parent; Robolectric's cannot. This shadow, named in robolectric.properties, starts
 * them through Robolectric and hands the parent's lifecycle on to them. The ActivityGroup and
 * TabActivity shadows below take the place of Robolectric's, which keep no current activity, and
 * shadow nothing, so the framework's code asks this manager.
 */
@Implements(LocalActivityManager.class)
public class RealLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private Activity parent;
	private Activity current;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> child = started.get(id);
		if (child == null) {
			try {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			shadowOf(child.get()).setParent(parent);
			child.create().start().postCreate(null).resume();
			started.put(id, child);
		}
		current = child.get();
		return current.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = started.get(id);
		return child == null ? null : child.get();
	}

	@Implementation
	protected void dispatchResume() {
		for (ActivityController<? extends Activity> child : started.values())
			child.restart().resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		for (ActivityController<? extends Activity> child : started.values())
			child.pause();
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> child : started.values())
			child.stop();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> child : started.values())
			child.destroy();
		started.clear();
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}
}
