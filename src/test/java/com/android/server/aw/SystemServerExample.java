/*
 * SystemServerExample: system_server's part, with Robolectric as the Android host.
 * It puts the settings given as -Dname=value into Settings.System, holds DUMP,
 * creates BackgroundManagerService, publishes it, calls systemReady() and prints
 * the service's dumpsys for the words in -Ddumpsys (none: the full dump).
 */
package com.android.server.aw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.aw.IBackgroundManager;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
public class SystemServerExample {

	/**
	 * Name startService publishes the service under; tests look it up with
	 * ServiceManager.getService.
	 */
	static final String SERVICE_NAME = "backgroundmanager";

	/**
	 * Only these three properties are copied. Values are stored as strings, so
	 * -Dbackground_services_limit_count=2 is saved as "2".
	 */
	private static final String[] SETTINGS = { "kill_background_services",
			"kill_background_services_list", "background_services_limit_count" };

	static BackgroundManagerService startService(Context context) {
		BackgroundManagerService service = new BackgroundManagerService(context);
		ShadowServiceManager.addBinderService(SERVICE_NAME,
				IBackgroundManager.class, service);
		// Runs after publishing, so the service is already findable by name when systemReady
		// executes.
		service.systemReady();
		return service;
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		for (String name : SETTINGS) {
			String value = System.getProperty(name);
			// A property that isn't given leaves any existing setting untouched.
			if (value != null) {
				Settings.System.putString(app.getContentResolver(), name, value);
			}
		}
		shadowOf(app).grantPermissions(android.Manifest.permission.DUMP);
		BackgroundManagerService service = startService(app);
		String words = System.getProperty("dumpsys", "").trim();
		PrintWriter writer = new PrintWriter(System.out, true);
		// Splits on runs of whitespace; an empty property passes an empty array rather than one
		// empty word, which gives the full dump.
		service.dump(null, writer, words.isEmpty() ? new String[0] : words.split("\\s+"));
		writer.flush();
	}
}
