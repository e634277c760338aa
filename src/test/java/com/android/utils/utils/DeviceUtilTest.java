/*
 * Tests three helpers. The skin helper covers the skin context, saving a chosen skin and finding
 * resources by name. The debug helper reads a key from a package-named ini file on external
 * storage. The mount check combines flags for mounted paths. The skin test also uses a fake skin
 * context whose resources know only one drawable, so the background must be looked up in the skin
 * package.
 */
package com.android.utils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import com.android.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void skinContextSettingAndResourcesByName() {
		// With no skin chosen, the app context itself is returned.
		assertSame(mApp, SkinUtil.getSkinContext(mApp));
		// The chosen skin is saved in Settings.System under a key equal to the app's package name,
		// and a skin-change broadcast carries that package name.
		SkinUtil.setSkin(mApp, mApp.getPackageName(), "com.android.utils.skin.missing");
		assertEquals("com.android.utils.skin.missing", Settings.System.getString(mApp.getContentResolver(), mApp.getPackageName()));
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		Intent intent = sent.get(sent.size() - 1);
		assertEquals(SkinUtil.ACTION_SKIN_CHANGE, intent.getAction());
		assertEquals(mApp.getPackageName(), intent.getStringExtra(SkinUtil.EXTRA_PACKAGE_NAME));
		// the chosen skin is not installed
		assertSame(mApp, SkinUtil.getSkinContext(mApp));

		// These lookups go by resource name in the app's own package.
		assertEquals("Utils", SkinUtil.findStringById(mApp, "app_name"));
		assertEquals(R.layout.activity_test, SkinUtil.getIdentifier(mApp, "activity_test", SkinUtil.TYPE_LAYOUT));
		View view = SkinUtil.inflater(mApp, "activity_test", null);
		assertEquals(R.id.btn_test2, SkinUtil.findViewById(mApp, view, "btn_test2").getId());
		assertNull(SkinUtil.findViewById(mApp, view, "missing"));

		// a skin package's drawable id means nothing in the app's own resources
		final Drawable skinBackground = new ColorDrawable(Color.RED);
		// These fake resources give a non-zero id only for drawable "bg" in package "com.skin",
		// and give the red drawable only for that id.
		final Resources skinResources = new Resources(mApp.getAssets(), mApp.getResources().getDisplayMetrics(),
				mApp.getResources().getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String packageName) {
				return (packageName + ":" + type + "/" + name).equals("com.skin:drawable/bg") ? 0x7f990001 : 0;
			}

			@Override
			public Drawable getDrawable(int id) {
				return id == 0x7f990001 ? skinBackground : super.getDrawable(id);
			}
		};
		// A context that reports "com.skin" as its package and returns the fake resources.
		Context skin = new ContextWrapper(mApp) {
			@Override
			public Resources getResources() {
				return skinResources;
			}

			@Override
			public String getPackageName() {
				return "com.skin";
			}
		};
		// The red drawable can only come back if the name is looked up in the skin's resources
		// under the skin's package name.
		SkinUtil.setBackgroundResource(skin, view, "bg");
		assertSame(skinBackground, view.getBackground());
	}

	@Test
	public void debugValueFromThePackageIni() throws Exception {
		// The version name is set to "1.1". With no ini file, the lookup gives null and shows the
		// toast checked next.
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionName = "1.1";
		assertNull(DebugUtil.getDebugValue(mApp, "debug"));
		assertEquals("未检测到配置文件，此版本为测试版本，仅供内部使用", ShadowToast.getTextOfLatestToast());

		// The file is named after the package with ".ini" and sits at the root of external
		// storage. It holds key=value lines.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), mApp.getPackageName() + ".ini"));
		out.write("debug=true\n".getBytes());
		out.close();
		assertEquals("true", DebugUtil.getDebugValue(mApp, "debug"));
		// A key missing from the file gives null.
		assertNull(DebugUtil.getDebugValue(mApp, "missing"));
	}

	@Test
	public void mountStateCombinesTheFlags() {
		// At first no path is mounted. Each mounted path adds its own flag, and the flags are ORed
		// together.
		assertEquals(MountCheckUtil.MOUNT_NONE, MountCheckUtil.getMountState());
		ShadowEnvironment.setExternalStorageState(new File(MountCheckUtil.getSDPath()), Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageState(new File(MountCheckUtil.getUSB2()), Environment.MEDIA_MOUNTED);
		assertEquals(MountCheckUtil.MOUNT_SD | MountCheckUtil.MOUNT_USB2, MountCheckUtil.getMountState());
	}
}
