// Stand-in for xUtils 2's ViewUtils: fills the @ViewInject fields of an object by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	/** Sets each @ViewInject field of handler's class to root.findViewById(id). */
	public static void inject(Object handler, View root) {
		// Event annotations such as @OnClick are not bound here, unlike xUtils, whose inject also
		// wires those listeners.
		for (Field f : handler.getClass().getDeclaredFields()) {
			ViewInject inject = f.getAnnotation(ViewInject.class);
			if (inject == null)
				continue;
			f.setAccessible(true);
			try {
				f.set(handler, root.findViewById(inject.value()));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
