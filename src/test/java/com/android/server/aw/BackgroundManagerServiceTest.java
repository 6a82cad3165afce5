/*
 * Exercises BackgroundManagerService under Robolectric, with no device. Each test writes the three
 * Settings.System values and starts a service through SystemServerExample.startService. It then
 * feeds the shadow ActivityManager fake tasks, running services, processes and memory info.
 * Finally it checks which packages get force-stopped, what dump prints and which notifications
 * reach the shared fake notification manager. Delayed and periodic work is driven by idling the
 * service's own looper, which is reached by reflection. Broadcast receivers run when the main
 * looper is idled.
 */
package com.android.server.aw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.aw.IBackgroundManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundManagerServiceTest {

	/**
	 * CHAT is the user-list entry in most tests, FRONT is the top task, KEYBOARD is the input
	 * method, and OTHER is never allowed.
	 */
	private static final String CHAT = "com.example.chat";
	private static final String OTHER = "com.example.other";
	private static final String FRONT = "com.example.front";
	private static final String KEYBOARD = "com.example.keyboard";

	/* NotificationManager keeps the first service it finds, so one for all tests. */
	private static final List<Notification> sPosted = new ArrayList<Notification>();
	private static final INotificationManager sNotificationManager = new INotificationManager.Default() {
		@Override
		public void enqueueNotificationWithTag(String pkg, String opPkg,
				String tag, int id, Notification notification, int userId) {
			// Only this call is overridden; every other notification call falls to the Default
			// stub's no-op.
			sPosted.add(notification);
		}
	};

	private Application mApp;
	private ShadowActivityManager mActivityManager;
	private BackgroundManagerService mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Shadow of the real system service, so the tasks, services, processes and memory info set
		// on it are what the service sees.
		mActivityManager = shadowOf(mApp.getSystemService(ActivityManager.class));
		// DUMP is granted so dump() prints its sections; one test revokes it to check the denial
		// text.
		shadowOf(mApp).grantPermissions(android.Manifest.permission.DUMP);
		// Registered before any service starts, and sPosted is emptied so each test counts its own
		// notifications from zero.
		ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE,
				INotificationManager.class, sNotificationManager);
		sPosted.clear();
	}

	/* Each test starts its own service; the last one's thread must not act in the next test. */
	@After
	public void tearDown() {
		serviceLooper().quit();
	}

	/**
	 * kill 1 turns the feature on and 0 turns it off. userList is comma separated, so
	 * "com.example.chat,com.example.mail" dumps as [com.example.chat, com.example.mail]. Settings
	 * must be written before startService because the boot test reads them straight after it.
	 */
	private void start(int kill, String userList, int limitCount) {
		ContentResolver cr = mApp.getContentResolver();
		Settings.System.putInt(cr, "kill_background_services", kill);
		Settings.System.putString(cr, "kill_background_services_list", userList);
		Settings.System.putInt(cr, "background_services_limit_count", limitCount);
		mService = SystemServerExample.startService(mApp);
	}

	/**
	 * Depends on the service's private field being named mHandler; renaming that field breaks
	 * every test that idles or quits the service looper.
	 */
	private Looper serviceLooper() {
		Handler handler = ReflectionHelpers.getField(mService, "mHandler");
		return handler.getLooper();
	}

	/**
	 * Passes a null FileDescriptor; args pick sections such as "recent", and no args gives the
	 * full dump.
	 */
	private String dump(String... args) {
		StringWriter out = new StringWriter();
		mService.dump(null, new PrintWriter(out, true), args);
		return out.toString();
	}

	/**
	 * Only baseActivity is set; the tests treat the first entry passed to setTasks as the top
	 * task.
	 */
	private static RunningTaskInfo task(String packageName) {
		RunningTaskInfo info = new RunningTaskInfo();
		info.baseActivity = new ComponentName(packageName, packageName + ".Main");
		return info;
	}

	/**
	 * Replaces the whole input method list with this single entry.
	 */
	private void setInputMethod(String packageName) {
		shadowOf(mApp.getSystemService(InputMethodManager.class)).setInputMethodInfoList(
				Arrays.asList(new InputMethodInfo(packageName, "Ime", "Ime", null)));
	}

	/**
	 * Each package gets one running service whose component is "<package>.Service".
	 */
	private void setServices(String... packageNames) {
		List<RunningServiceInfo> services = new ArrayList<RunningServiceInfo>();
		for (String packageName : packageNames) {
			RunningServiceInfo info = new RunningServiceInfo();
			info.service = new ComponentName(packageName, packageName + ".Service");
			services.add(info);
		}
		mActivityManager.setServices(services);
	}

	/**
	 * Only threshold is set, so the other MemoryInfo fields keep their zero defaults.
	 */
	private void setMemoryThreshold(long threshold) {
		MemoryInfo info = new MemoryInfo();
		info.threshold = threshold;
		mActivityManager.setMemoryInfo(info);
	}

	/**
	 * The package name is the assert message, so a failure names the package that was or wasn't
	 * stopped.
	 */
	private void assertStopped(boolean stopped, String... packageNames) {
		for (String packageName : packageNames) {
			assertEquals(packageName, stopped,
					mActivityManager.isPackageForceStopped(packageName));
		}
	}

	@Test
	public void bootLoadsSettingsResourcesAndInputMethods() {
		setInputMethod(KEYBOARD);
		start(1, CHAT + ",com.example.mail", 2);
		String dump = dump();
		assertTrue(dump, dump.contains("mKillBackgroundServices=true\n"));
		assertTrue(dump, dump.contains("mBackgroundServicesCount=2\n"));
		assertTrue(dump, dump.contains("....[android, com.android.systemui, com.android.phone, com.android.providers.]\n"));
		assertTrue(dump, dump.contains("....[" + KEYBOARD + "]\n"));
		assertTrue(dump, dump.contains("....[com.example.chat, com.example.mail]\n"));
	}

	@Test
	public void dumpPrintsOneSectionPerWordAndDeniesWithoutPermission() {
		start(1, CHAT, 0);
		String[] sections = { "whitelist", "inputmethod", "bgmusic", "user", "recent", "tasks" };
		String full = dump();
		for (String section : sections) {
			String one = dump(section);
			assertTrue(one, one.startsWith("  " + section + ":\n"));
			// A limit of -1 keeps trailing empty pieces, so the count of ":\n" equals pieces minus
			// one and must be exactly 1, meaning one section header.
			assertEquals(one, 1, one.split(":\n", -1).length - 1);
			assertTrue(full, full.contains("  " + section + ":\n"));
		}
		// With DUMP denied, output must begin with the denial text instead of any section.
		shadowOf(mApp).denyPermissions(android.Manifest.permission.DUMP);
		assertTrue(dump().startsWith("Permission Denial: "));
	}

	@Test
	public void allowBackgroundTaskAllowsWhitelistPrefixesInputMethodsAndUserList() {
		setInputMethod(KEYBOARD);
		start(1, CHAT, 0);
		assertTrue(mService.allowBackgroundTask("com.android.providers.media"));
		assertTrue(mService.allowBackgroundTask(KEYBOARD));
		assertTrue(mService.allowBackgroundTask(CHAT));
		assertFalse(mService.allowBackgroundTask(OTHER));
		assertFalse(mService.allowBackgroundTask("com.android.providers"));
	}

	@Test
	public void featureOffAllowsEverything() {
		start(0, "", 0);
		setServices(OTHER);
		assertTrue(mService.allowBackgroundTask(OTHER));
		assertFalse(mService.skipService(new Intent().setPackage(OTHER)));
		mService.managerPackage(OTHER, System.currentTimeMillis());
		mService.killBackgroundTaskImmediately();
		// Two minutes of looper time covers any delayed stop and at least one periodic memory
		// check, yet nothing is stopped and recent stays empty.
		shadowOf(serviceLooper()).idleFor(Duration.ofMinutes(2));
		assertStopped(false, OTHER);
		assertEquals("  recent:\n", dump("recent"));
	}

	@Test
	public void managerPackageRecordsAppAndStopsServicesOfAppsNotAllowed() {
		start(1, CHAT, 1);
		mActivityManager.setTasks(Arrays.asList(task(FRONT), task("com.example.second")));
		setServices(FRONT, "com.example.second", CHAT, OTHER, "com.android.systemui");
		mService.managerPackage("com.android.systemui", System.currentTimeMillis());
		mService.managerPackage(FRONT, System.currentTimeMillis());
		// The stop is posted with a delay: nothing is stopped until up to 500 ms of looper time
		// has passed.
		assertStopped(false, OTHER);
		shadowOf(serviceLooper()).idleFor(Duration.ofMillis(500));
		assertStopped(true, OTHER);
		// With limit count 1, com.example.second (the second task) survives along with the top
		// task, the user-listed CHAT and whitelisted systemui.
		assertStopped(false, FRONT, "com.example.second", CHAT, "com.android.systemui");
		String recent = dump("recent");
		// Recent entries are printed as "|<package> " followed by more text.
		assertTrue(recent, recent.contains("|" + FRONT + " "));
		assertFalse(recent, recent.contains("systemui"));
	}

	@Test
	public void limitCountZeroSparesOnlyWhitelistAndTopTask() {
		start(1, CHAT, 0);
		mActivityManager.setTasks(Arrays.asList(task(FRONT)));
		setServices(FRONT, CHAT, "com.android.systemui");
		// With limit count 0, even the user-listed CHAT has its service start skipped and is
		// stopped; only the top task and the whitelist survive.
		assertTrue(mService.skipService(new Intent().setPackage(CHAT)));
		mService.managerPackage(FRONT, System.currentTimeMillis());
		shadowOf(serviceLooper()).idleFor(Duration.ofMillis(500));
		assertStopped(true, CHAT);
		assertStopped(false, FRONT, "com.android.systemui");
	}

	@Test
	public void memoryCheckRunsEveryMinuteAndCleansUpWhenLow() {
		start(1, CHAT, 0);
		/* Free memory reads 0 here: only a threshold below 0 makes it not low. */
		setMemoryThreshold(-2);
		mService.managerPackage(CHAT, System.currentTimeMillis());
		mService.managerPackage(OTHER, System.currentTimeMillis());
		// Five seconds is too short for the periodic check: OTHER survives and nothing is posted.
		shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(5));
		assertStopped(false, OTHER);
		assertTrue(sPosted.isEmpty());

		setMemoryThreshold(1000);
		// After one minute the check sees low memory, stops OTHER, spares the user-listed CHAT and
		// posts exactly one notification.
		shadowOf(serviceLooper()).idleFor(Duration.ofMinutes(1));
		assertStopped(true, OTHER);
		assertStopped(false, CHAT);
		assertEquals(1, sPosted.size());
		Notification notification = sPosted.get(0);
		// The notification's title, text, accent color and small icon all come from internal
		// framework resources.
		assertEquals(mApp.getString(R.string.background_cleanup_notification_title),
				notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(mApp.getString(R.string.background_cleanup_notification_message),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(mApp.getColor(R.color.system_notification_accent_color), notification.color);
		assertEquals(R.drawable.stat_background_cleanup, notification.getSmallIcon().getResId());
	}

	@Test
	public void lowMemoryNotifiesOnlyWhenAUserListedAppIsRecent() {
		start(1, CHAT, 0);
		setMemoryThreshold(1000);
		// Only OTHER is recent here, so low memory still stops it but no notification is posted.
		mService.managerPackage(OTHER, System.currentTimeMillis());
		shadowOf(serviceLooper()).idleFor(Duration.ofSeconds(5));
		assertStopped(true, OTHER);
		assertTrue(sPosted.isEmpty());
	}

	@Test
	public void killBackgroundTaskImmediatelyStopsRecentAppsNotAllowed() {
		start(1, CHAT, 0);
		mActivityManager.setTasks(Arrays.asList(task(FRONT)));
		mService.managerPackage(CHAT, System.currentTimeMillis());
		mService.managerPackage(OTHER, System.currentTimeMillis());
		mService.managerPackage(FRONT, System.currentTimeMillis());
		mService.killBackgroundTaskImmediately();
		// idle() runs only messages already due, so the immediate kill must be posted with no
		// delay.
		shadowOf(serviceLooper()).idle();
		assertStopped(true, OTHER);
		assertStopped(false, CHAT, FRONT);
	}

	@Test
	public void skipServiceBlocksAppsNotAllowedAndNotOnTop() {
		start(1, CHAT, 1);
		mActivityManager.setTasks(Arrays.asList(task(FRONT), task("com.example.second")));
		// The package is taken from the component as well as from setPackage.
		assertTrue(mService.skipService(new Intent().setComponent(new ComponentName(OTHER, "S"))));
		assertFalse(mService.skipService(new Intent().setPackage(CHAT)));
		assertFalse(mService.skipService(new Intent().setPackage("com.example.second")));
		// The wallpaper service action is exempt even for a package that isn't allowed.
		assertFalse(mService.skipService(new Intent(
				"android.service.wallpaper.WallpaperService").setPackage(OTHER)));
		// An intent with neither package nor component is never blocked.
		assertFalse(mService.skipService(new Intent("some.action")));
	}

	@Test
	public void resolverReceiverKeepsBootCompletedForBootWhitelistOnly() {
		start(1, "", 0);
		List<ResolveInfo> resolvers = new ArrayList<ResolveInfo>();
		for (String packageName : new String[] { "com.android.systemui", OTHER, "com.android.phone" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = packageName;
			resolvers.add(info);
		}
		// The locked-boot broadcast leaves the list untouched.
		mService.resolverReceiver(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED), resolvers);
		assertEquals(3, resolvers.size());
		// BOOT_COMPLETED removes OTHER in place and keeps the remaining order.
		mService.resolverReceiver(new Intent(Intent.ACTION_BOOT_COMPLETED), resolvers);
		assertEquals(2, resolvers.size());
		assertEquals("com.android.systemui", resolvers.get(0).activityInfo.packageName);
		assertEquals("com.android.phone", resolvers.get(1).activityInfo.packageName);
	}

	@Test
	public void settingsChangesReloadUserListAndLimitCount() {
		start(1, CHAT, 0);
		Settings.System.putString(mApp.getContentResolver(),
				"kill_background_services_list", "com.example.mail");
		Settings.System.putInt(mApp.getContentResolver(),
				"background_services_limit_count", 3);
		// Settings observers run on the service looper, so the new list and count apply only after
		// it idles.
		shadowOf(serviceLooper()).idle();
		assertEquals("  user:\n....[com.example.mail]\n", dump("user"));
		assertTrue(dump().contains("mBackgroundServicesCount=3\n"));
	}

	@Test
	public void packageBroadcastReloadsInputMethods() {
		start(1, "", 0);
		setInputMethod(KEYBOARD);
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
				Uri.parse("package:" + KEYBOARD)));
		// The package receiver runs on the main looper; after it reloads, KEYBOARD is allowed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mService.allowBackgroundTask(KEYBOARD));
	}

	@Test
	public void bgmusicBroadcastKeepsPackagesOfPlayingProcesses() {
		start(1, "", 0);
		RunningAppProcessInfo process = new RunningAppProcessInfo();
		process.pid = 42;
		process.pkgList = new String[] { "com.example.player" };
		mActivityManager.setProcesses(Arrays.asList(process));
		Intent intent = new Intent("com.android.bgmusic").putExtra("key", "track").putExtra("pid", 42);
		mApp.sendBroadcast(intent.putExtra("playing", true));
		shadowOf(Looper.getMainLooper()).idle();
		// Without MODIFY_AUDIO_ROUTING the broadcast is ignored and the player stays not allowed.
		assertFalse(mService.allowBackgroundTask("com.example.player"));
		shadowOf(mApp).grantPermissions(android.Manifest.permission.MODIFY_AUDIO_ROUTING);
		mApp.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("  bgmusic:\n....[com.example.player]\n", dump("bgmusic"));
		assertTrue(mService.allowBackgroundTask("com.example.player"));
		// playing false removes the package again.
		mApp.sendBroadcast(intent.putExtra("playing", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mService.allowBackgroundTask("com.example.player"));
	}

	@Test
	public void clientReachesServiceThroughBinderLookup() throws Exception {
		start(1, CHAT, 0);
		// Looks the service up by the name startService published it under and calls it through
		// the AIDL interface.
		IBackgroundManager client = IBackgroundManager.Stub.asInterface(
				ServiceManager.getService(SystemServerExample.SERVICE_NAME));
		assertTrue(client.allowBackgroundTask(CHAT));
		assertFalse(client.allowBackgroundTask(OTHER));
	}
}
