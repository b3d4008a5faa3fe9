/*
 * Opens every activity declared in the package with the extras it needs, after signing member "1"
 * in, then drives the looper for about 3 s so late failures surface, and asserts that nothing
 * threw. It then collects the declared activities, receivers and services, plus receivers
 * registered at run time. It scans the compiled classes for concrete component classes that are
 * missing from that set and asserts that there are none.
 */
package cn.com.pelrovio.projectk;

import static cn.com.pelrovio.projectk.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import cn.com.pelrovio.projectk.act.contacts.NewContact;
import cn.com.pelrovio.projectk.domain.Noticeslist_bean;
import com.google.gson.Gson;
import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
	static final String P = "cn.com.pelrovio.projectk.";

	/** The extras a screen's code needs to open (the others cope without). */
	static Intent extras(String name) {
		Intent i = new Intent();
		// The switch keys on the class name without the package prefix; screens not listed get an
		// Intent with no extras.
		switch (name.substring(P.length())) {
		case "act.gallery.GalleryActivity":
			return i.putExtra("img_list", new ArrayList<String>(Arrays.asList("stock/avatar_1.png")));
		case "pubv.previewImg.ActPreViewImage":
			return i.putExtra("bmp_thumb", "").putExtra("bmp_big", "http://www.app.example/stock/avatar_2.png");
		case "act.contacts.ExternalContactDetailsActivity":
		case "act.contacts.ExternalContactDetailsNotAddActivity":
			return i.putExtra("new_contact", new Gson().fromJson("{member_id:4,member_name:'钱七',company_name:'合作伙伴有限公司'}", NewContact.class));
		case "act.notice.NoticeDetialAct":
			return i.putExtra("NoticeBean", new Gson().fromJson("{announce_id:'1',title:'国庆放假通知',member_id_info:{member_name:'张三'}}", Noticeslist_bean.class));
		case "act.notice.SalarysheetDetialAct":
			return i.putExtra("wage_id", "1");
		case "act.person.PersonInfoAct":
			return i.putExtra("UserID", "2");
		case "act.person.PersonMessageAct":
			return i.putExtra("Member_id", "2").putExtra("menber_name", "李四");
		case "act.person.personelmanager.PersonelMainFragAct":
			return i.putExtra("member_id", "2").putExtra("member_name", "李四");
		}
		return i;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyScreenOpensAndEveryComponentIsDeclared() throws Exception {
		// A signed-in member lets screens that read the token or the user info open.
		signIn(standIn(), "1");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Set<String> declared = new TreeSet<>();
		List<String> crashed = new ArrayList<>();
		for (ActivityInfo a : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
			declared.add(a.name);
			try {
				// setup runs the start-up chain through resume. Any throw is recorded, so one
				// broken screen does not hide the others.
				Robolectric.buildActivity((Class<Activity>) Class.forName(a.name), extras(a.name)).setup();
			} catch (Throwable e) {
				e.printStackTrace();
				crashed.add(a.name + ": " + e);
			}
		}
		try {
			long end = System.currentTimeMillis() + 3000;
			// The condition is only a clock check, so this drives the looper for about 3 s;
			// failures from work the screens posted land in the catch as "later".
			idleUntil(() -> System.currentTimeMillis() > end); // the screens' answers arrive
		} catch (Throwable e) {
			e.printStackTrace();
			crashed.add("later: " + e);
		}
		// Comparing against an empty list prints every recorded failure at once.
		assertEquals(Collections.emptyList(), crashed);
		for (ActivityInfo r : pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS).receivers)
			declared.add(r.name);
		for (ServiceInfo sv : pm.getPackageInfo(pkg, PackageManager.GET_SERVICES).services)
			declared.add(sv.name);
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			declared.add(w.broadcastReceiver.getClass().getName()); // registered by the code
		// every component class of the built code but the base classes and those inside another class's code
		Path root = Paths.get("target", "classes");
		List<Class<?>> classes = new ArrayList<>();
		// Walks the classes compiled under target/classes, so a build into that folder must come
		// first.
		for (Path f : Files.walk(root.resolve(P.replace('.', '/'))).filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList()))
			classes.add(Class.forName(root.relativize(f).toString().replace(".class", "").replace(File.separatorChar, '.'), false, getClass().getClassLoader()));
		// Any class that another scanned class extends counts as a base and is skipped.
		Set<Class<?>> bases = classes.stream().map(Class::getSuperclass).collect(Collectors.toSet());
		List<String> missing = new ArrayList<>();
		// Only concrete Activity, Service or BroadcastReceiver subclasses that are top-level or
		// static nested are kept, since an inner class needs an outer instance to be created.
		for (Class<?> c : classes)
			if ((Activity.class.isAssignableFrom(c) || Service.class.isAssignableFrom(c) || BroadcastReceiver.class.isAssignableFrom(c))
					&& !Modifier.isAbstract(c.getModifiers()) && !bases.contains(c) && (c.getEnclosingClass() == null || Modifier.isStatic(c.getModifiers()))
					&& !declared.contains(c.getName()))
				missing.add(c.getName());
		assertEquals(Collections.emptyList(), missing);
	}
}
