/*
 * Decides whether background packages may keep running and force-stops the ones that may not, but
 * only while a settings switch read at startup turns the policy on. Callers report package
 * activity through managerPackage, which records non-whitelisted packages with a timestamp and
 * schedules work on one handler thread. That thread periodically reads free memory, may post a
 * cleanup notification, and force-stops idle packages or services the policy rejects. A package is
 * allowed when it matches a resource whitelist by prefix, is an installed input method, is in the
 * bgmusic list, or is in a comma-separated user list from settings. systemReady must run before
 * the reload and check paths, since they lock on or read lists it creates.
 */
package com.android.server.aw;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.aw.IBackgroundManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Slog;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.internal.R;
import com.android.internal.util.MemInfoReader;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class BackgroundManagerService extends IBackgroundManager.Stub {

	private static final String TAG = "BackgroundManagerService";
	private static final boolean DEBUG = true;

	/**
	 * Handler message codes; each sender first removes pending messages with the same code, so at
	 * most one of each is queued.
	 */
	private static final int NOTIFY_CHECK_BACKGROUND_TASK_MSG = 9527;
	private static final int NOTIFY_EXECUTE_KILL_BACKGROUND_TASK_MSG = 9528;
	private static final int NOTIFY_EXECUTE_KILL_BACKGROUND_COUNT_MSG = 9529;

	/**
	 * Period in milliseconds (60000) between memory checks once the check loop is running.
	 */
	private static final long BACKGROUND_TASK_IDLE_TIME = 1 * 60 * 1000;

	/**
	 * Stays null until systemReady, and while null or empty resolverReceiver filters nothing.
	 */
	private ArrayList<String> mBootCompletedBroadcastWhitelist = null;
	/**
	 * Master switch, read once from the kill_background_services setting in systemReady; nearly
	 * every path returns early while it is false.
	 */
	private boolean mKillBackgroundServices = false;
	/**
	 * Number of most recent tasks, beyond the top one, whose packages are spared from service
	 * killing and skipping; 0 spares only the top task and checks only the whitelist.
	 */
	private int mBackgroundServicesCount = 0;
	private ArrayList<String> mBackgroundServicesWhitelist = null;
	private ArrayList<String> mBackgroundServicesUserlist = null;
	private ArrayList<String> mInputMethodList = null;
	private ArrayList<String> mBgmusicList = null;
	/**
	 * Maps a bgmusic tag to the pid that reported it; mBgmusicList is rebuilt from the processes
	 * whose pids appear here.
	 */
	private Map<String, Integer> mBgmusicMap = null;
	private SettingsObserver mSettingsObserver;
	private final MainHandler mHandler;
	private Context mContext;
	/**
	 * Package name to the last time it was reported or found allowed; guarded by synchronizing on
	 * the map itself, and entries are removed only when their package is force-stopped.
	 */
	private Map<String, Long> mRecentPackages = new HashMap<String, Long>(20);
	private ActivityManager mActivityManager;

	/**
	 * All policy lists stay null until systemReady, so calls before it see only the default
	 * values.
	 */
	public BackgroundManagerService(Context context) {
		mContext = context;
		mActivityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Every message, and every settings change (the observer shares mHandler), runs in order
		// on this one thread, so the kill routines never run concurrently with each other.
		HandlerThread thread = new HandlerThread(TAG,
				Process.THREAD_PRIORITY_FOREGROUND);
		thread.start();
		mHandler = new MainHandler(thread.getLooper());
	}

	/**
	 * Returns true when the policy is off, when isWhitelistBackgroundTask accepts the package, or
	 * when the user list contains the exact name; before systemReady the null user list makes this
	 * false.
	 */
	public boolean allowBackgroundTask(String packageName) {
		if (!mKillBackgroundServices) {
			return true;
		}
		if (isWhitelistBackgroundTask(packageName)) {
			return true;
		}
		if (mBackgroundServicesUserlist != null) {
			synchronized (mBackgroundServicesUserlist) {
				return mBackgroundServicesUserlist.contains(packageName);
			}
		} else {
			return false;
		}
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		// Callers without the DUMP permission get only the denial line, and no state is printed.
		if (mContext
				.checkCallingOrSelfPermission(android.Manifest.permission.DUMP) != PackageManager.PERMISSION_GRANTED) {
			writer.println("Permission Denial: can't dump ActivityManager from from pid="
					+ Binder.getCallingPid()
					+ ", uid="
					+ Binder.getCallingUid()
					+ " without permission "
					+ android.Manifest.permission.DUMP);
			return;
		}

		// The first argument picks one section; an unrecognised argument prints nothing.
		if (args.length > 0) {
			String arg = args[0];
			if ("whitelist".equals(arg))
				dumpWhitelistLocked(fd, writer, args);
			else if ("inputmethod".equals(arg))
				dumpInputmethodLocked(fd, writer, args);
			else if ("bgmusic".equals(arg))
				dumpBgmusicLocked(fd, writer, args);
			else if ("user".equals(arg))
				dumpUserListLocked(fd, writer, args);
			else if ("recent".equals(arg))
				dumpRecentPackagesLocked(fd, writer, args);
			else if ("tasks".equals(arg))
				dumpRunningTaskLocked(fd, writer, args);
		} else {
			writer.println("BackgroundManagerService:");
			writer.println("  " + "mKillBackgroundServices="
					+ mKillBackgroundServices);
			writer.println("  " + "mBackgroundServicesCount="
					+ mBackgroundServicesCount);

			// Builds an 80-dash line used to separate the sections of the full dump.
			String separator = "";
			for (int i = 0; i < 80; i++) {
				separator += "-";
			}
			writer.println(separator);
			dumpWhitelistLocked(fd, writer, args);
			writer.println(separator);
			dumpInputmethodLocked(fd, writer, args);
			writer.println(separator);
			dumpBgmusicLocked(fd, writer, args);
			writer.println(separator);
			dumpUserListLocked(fd, writer, args);
			writer.println(separator);
			dumpRecentPackagesLocked(fd, writer, args);
			writer.println(separator);
			dumpRunningTaskLocked(fd, writer, args);
			writer.println(separator);
		}
	}

	boolean dumpBgmusicLocked(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		writer.println("  " + "bgmusic:");
		writer.println("...." + mBgmusicList);
		return true;
	}

	boolean dumpInputmethodLocked(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		writer.println("  " + "inputmethod:");
		writer.println("...." + mInputMethodList);
		return true;
	}

	boolean dumpRecentPackagesLocked(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		writer.println("  " + "recent:");
		synchronized (mRecentPackages) {
			for (Map.Entry<String, Long> entry : mRecentPackages.entrySet()) {
				String key = entry.getKey();
				long value = entry.getValue().longValue();
				// Pads the package name left-aligned to 61 columns and right-aligns the stored
				// millisecond time in 16.
				writer.println(String.format("|%-61s|%16d|", key, value));
			}
		}
		return true;
	}

	boolean dumpRunningTaskLocked(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		writer.println("  " + "tasks:");
		// Lists the base package of at most the 10 most recent tasks.
		List<RunningTaskInfo> tasks = mActivityManager.getRunningTasks(10);
		for (RunningTaskInfo info : tasks) {
			String packageName = info.baseActivity.getPackageName();
			writer.println(packageName);
		}
		return true;
	}

	boolean dumpUserListLocked(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		writer.println("  " + "user:");
		writer.println("...." + mBackgroundServicesUserlist);
		return true;
	}

	boolean dumpWhitelistLocked(FileDescriptor fd, PrintWriter writer,
			String[] args) {
		writer.println("  " + "whitelist:");
		writer.println("...." + mBackgroundServicesWhitelist);
		return true;
	}

	/**
	 * Removing the pending check first means repeated calls reschedule a single check instead of
	 * stacking them; a 5-second call from managerPackage also replaces the pending one-minute
	 * check.
	 */
	private void checkBackgroundTaskDelay(long delayMillis) {
		mHandler.removeMessages(NOTIFY_CHECK_BACKGROUND_TASK_MSG);
		Message msg = mHandler
				.obtainMessage(NOTIFY_CHECK_BACKGROUND_TASK_MSG);
		mHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Collects packages with running services (at most 100 services) into a set, so a package with
	 * several services is stopped only once. With limitCount 0 anything not whitelisted is a
	 * candidate; otherwise the user list also rescues it. Candidates whose package owns one of the
	 * limitCount + 1 most recent tasks are spared.
	 */
	private void executeKillBackgroundCount(int limitCount) {
		List<RunningServiceInfo> serviceList = mActivityManager
				.getRunningServices(100);
		Set<String> killPackagesList = new HashSet<String>();
		for (RunningServiceInfo serviceInfo : serviceList) {
			String packageName = serviceInfo.service.getPackageName();
			boolean killTask = false;
			if (limitCount == 0) {
				killTask = !isWhitelistBackgroundTask(packageName);
			} else {
				killTask = !allowBackgroundTask(packageName);
			}
			if (killTask && !isTopActivity(limitCount, packageName)) {
				killPackagesList.add(packageName);
			}
		}
		// Force-stops only after the scan so the service list is not altered while it is being
		// read.
		for (String packageName : killPackagesList) {
			Slog.i(TAG, "force stop service: " + packageName);
			mActivityManager.forceStopPackage(packageName);
		}
	}

	/**
	 * An idleTimeLimit of 0 (enough free memory) does nothing. Disallowed packages idle longer
	 * than the limit and not on top are stopped and dropped from mRecentPackages; allowed ones get
	 * their time refreshed. With the limit of 1 from getIdleTimeLimit, a package reported at 1000
	 * and checked at 61000 has idled 60000 ms and is stopped unless it is on top.
	 */
	private void executeKillBackgroundTask(long idleTimeLimit) {
		if (!mKillBackgroundServices) {
			return;
		}
		if (idleTimeLimit == 0) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		Set<String> killPackagesList = new HashSet<String>();
		// Only the single top task is spared here, regardless of mBackgroundServicesCount.
		List<RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
		String topPackage = tasks.isEmpty() ? null
				: tasks.get(0).baseActivity.getPackageName();
		synchronized (mRecentPackages) {
			Iterator<Entry<String, Long>> it = mRecentPackages
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Long> packageItem = it.next();
				long lastTime = packageItem.getValue();
				// Entries stored with a negative time are neither stopped nor refreshed.
				if (lastTime < 0) {
					continue;
				}
				String packageName = packageItem.getKey();
				Slog.i(TAG, packageName + " idle "
						+ (currentTime - lastTime) + "ms");
				if (!allowBackgroundTask(packageName)) {
					// With idleTimeLimit -1, as sent by killBackgroundTaskImmediately, the
					// difference is never at or below -1 unless the stored time lies in the
					// future, so every disallowed package not on top is stopped.
					boolean foreground = currentTime - lastTime <= idleTimeLimit
							|| packageName.equals(topPackage);
					if (!foreground) {
						Slog.i(TAG, "forceStopPackage: " + packageName
								+ " idle " + (currentTime - lastTime) + "ms");
						killPackagesList.add(packageName);
						// Removing through the iterator is required; removing from the map
						// directly while iterating would throw ConcurrentModificationException.
						it.remove();
					}
				} else {
					packageItem.setValue(currentTime);
				}
			}
		}
		// The force-stops happen outside the mRecentPackages lock.
		for (String packageName : killPackagesList) {
			mActivityManager.forceStopPackage(packageName);
		}
	}

	// Returns 0 (no killing) unless free memory dropped to half the threshold
	private long getIdleTimeLimit(long freeMem, long threshold) {
		// With threshold 200000, a freeMem of 100000 or less returns 1 and 100001 returns 0.
		if (freeMem <= threshold / 2) {
			return 1;
		}
		return 0;
	}

	/**
	 * Asks for limitCount + 1 tasks, so 0 checks only the top task and 2 checks the three most
	 * recent tasks; a package matches when it is the base package of any of them.
	 */
	private boolean isTopActivity(int limitCount, String packageName) {
		List<RunningTaskInfo> tasks = mActivityManager
				.getRunningTasks(limitCount + 1);
		for (RunningTaskInfo info : tasks) {
			String taskPackageName = info.baseActivity.getPackageName();
			if (taskPackageName.equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Whitelist entries match by prefix, so an entry equal to a package name also covers names
	 * that extend it. A null whitelist (before systemReady) returns false before the input-method
	 * and bgmusic lists are consulted.
	 */
	private boolean isWhitelistBackgroundTask(String packageName) {
		if (!mKillBackgroundServices) {
			return true;
		}
		if (mBackgroundServicesWhitelist == null) {
			return false;
		}
		synchronized (mBackgroundServicesWhitelist) {
			for (String pkg : mBackgroundServicesWhitelist) {
				if (packageName.startsWith(pkg)) {
					return true;
				}
			}
		}
		if (mInputMethodList != null) {
			synchronized (mInputMethodList) {
				if (mInputMethodList.contains(packageName)) {
					return true;
				}
			}
		}
		if (mBgmusicList != null) {
			synchronized (mBgmusicList) {
				if (mBgmusicList.contains(packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	final class MainHandler extends Handler {
		public MainHandler(Looper looper) {
			// The third argument marks messages from this handler as asynchronous.
			super(looper, null, true);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_CHECK_BACKGROUND_TASK_MSG: {
				// Returning without rescheduling ends the periodic check loop until managerPackage
				// starts it again.
				if (!mKillBackgroundServices) {
					break;
				}
				long currentTime = System.currentTimeMillis();
				MemInfoReader memInfo = new MemInfoReader();
				memInfo.readMemInfo();
				// Free plus cached memory counts as available when compared with the threshold
				// from ActivityManager.MemoryInfo.
				long freeMem = memInfo.getFreeSize() + memInfo.getCachedSize();
				MemoryInfo outInfo = new MemoryInfo();
				mActivityManager.getMemoryInfo(outInfo);
				long threshold = outInfo.threshold;
				if (DEBUG)
					Slog.d(TAG, "readMemInfo: freeMem=" + freeMem
							+ ",threshold=" + threshold);
				// The notification step comes before the kill step, so it sees the recent packages
				// before any of them are removed.
				notifyKillBackgroundServicesListIfNecessary(freeMem,
						threshold);
				long idleTimeLimit = getIdleTimeLimit(freeMem, threshold);
				executeKillBackgroundTask(idleTimeLimit);
				// Reschedules itself, so once started the check repeats every minute while the
				// policy stays on.
				checkBackgroundTaskDelay(BACKGROUND_TASK_IDLE_TIME);
				break;
			}
			case NOTIFY_EXECUTE_KILL_BACKGROUND_COUNT_MSG: {
				// The limit is read when the message is handled, so a settings change made during
				// the 500 ms delay applies.
				executeKillBackgroundCount(mBackgroundServicesCount);
				break;
			}
			case NOTIFY_EXECUTE_KILL_BACKGROUND_TASK_MSG: {
				executeKillBackgroundTask(-1);
				break;
			}
			default:
				break;
			}
		}

	}

	private final class SettingsObserver extends ContentObserver {
		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Both settings keys are registered on this one observer, so the changed URI decides
			// which value to reload.
			if (Settings.System.getUriFor(
					"kill_background_services_list").equals(
					uri)) {
				reloadKillBackgroundServiceslist();
			} else if (Settings.System.getUriFor(
					"background_services_limit_count")
					.equals(uri)) {
				reloadBackgroundServicesLimitCount();
			}
		}
	}

	/**
	 * Runs the idle kill with limit -1 on the handler thread as soon as possible, dropping any
	 * pending request of the same kind.
	 */
	public void killBackgroundTaskImmediately() {
		mHandler.removeMessages(NOTIFY_EXECUTE_KILL_BACKGROUND_TASK_MSG);
		Message msg = mHandler
				.obtainMessage(NOTIFY_EXECUTE_KILL_BACKGROUND_TASK_MSG);
		mHandler.sendMessage(msg);
	}

	/**
	 * Each report pushes the service kill back to 500 ms after the latest call, so a burst of
	 * reports causes one pass. Only non-whitelisted packages are timestamped, and recording one
	 * moves the next memory check to 5 seconds later.
	 */
	public void managerPackage(String packageName, long currentTime) {
		if (!mKillBackgroundServices) {
			return;
		}
		mHandler.removeMessages(NOTIFY_EXECUTE_KILL_BACKGROUND_COUNT_MSG);
		Message msg = mHandler
				.obtainMessage(NOTIFY_EXECUTE_KILL_BACKGROUND_COUNT_MSG);
		mHandler.sendMessageDelayed(msg, 500);
		if (!isWhitelistBackgroundTask(packageName)) {
			synchronized (mRecentPackages) {
				mRecentPackages.put(packageName, currentTime);
				checkBackgroundTaskDelay(5000);
			}
		}
	}

	/**
	 * Posts the notification only when memory is below half the threshold and at least one
	 * recorded package is on the user list; with threshold 200000, a freeMem of exactly 100000
	 * posts nothing, yet getIdleTimeLimit still returns 1.
	 */
	private void notifyKillBackgroundServicesListIfNecessary(long freeMem,
			long threshold) {
		if (!mKillBackgroundServices) {
			return;
		}
		if (freeMem >= threshold / 2) {
			return;
		}
		boolean hasBackgroundTask = false;
		synchronized (mRecentPackages) {
			Iterator<Entry<String, Long>> it = mRecentPackages
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Long> packageItem = it.next();
				String packageName = packageItem.getKey();
				if (allowBackgroundTask(packageName)) {
					hasBackgroundTask = true;
					break;
				}
			}
		}
		if (hasBackgroundTask) {
			notifyKillBackgroundServicesList();
		}
	}

	private void notifyKillBackgroundServicesList() {
		// The title string's resource id doubles as the notification id, so each new post replaces
		// the earlier one rather than stacking.
		final int id = R.string.background_cleanup_notification_title;
		INotificationManager inm = NotificationManager.getService();
		if (inm == null)
			return;
		Intent baseIntent = new Intent(
				"android.settings.BACKGROUND_CLEANUP_LIST_SETTINGS");
		// The pending intent opens the cleanup list settings screen for the current user and can
		// be used only once.
		PendingIntent target = PendingIntent.getActivityAsUser(mContext, 0,
				baseIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE, null,
				UserHandle.CURRENT);
		final Resources resources = mContext.getResources();
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.stat_background_cleanup)
				.setContentTitle(
						resources
								.getString(R.string.background_cleanup_notification_title))
				.setContentText(
						resources
								.getString(R.string.background_cleanup_notification_message))
				.setColor(
						mContext.getColor(R.color.system_notification_accent_color))
				.setContentIntent(target).setPriority(Notification.PRIORITY_DEFAULT);
		Notification notification = builder.build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final String packageName = "android";
		final String tag = null;
		try {
			// Posted as the android package to all users; a RemoteException is ignored, so a
			// failed post leaves no trace.
			inm.enqueueNotificationWithTag(packageName, packageName, tag,
					id, notification,
					UserHandle.USER_ALL);
		} catch (RuntimeException e) {
			Slog.w(TAG, "Error showing notification for dump heap", e);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Called on every package add, remove, change or replace, and rebuilds the list from every
	 * input method the manager reports, so uninstalled ones drop out.
	 */
	private void reloadInputMethodList() {
		if (mInputMethodList == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> inputMethodList = imm.getInputMethodList();
		synchronized (mInputMethodList) {
			mInputMethodList.clear();
			for (InputMethodInfo info : inputMethodList) {
				String packageName = info.getPackageName();
				mInputMethodList.add(packageName);
			}
		}
	}

	/**
	 * A non-positive pid, including the -1 default when the extra is missing, is ignored. Playing
	 * updates the tag's pid and stopping removes the tag; the list then holds every package of
	 * each running process whose pid is still mapped, so a package whose process has exited drops
	 * out at the next update.
	 */
	private void updateBgmusicList(String tag, int pid, boolean active) {
		if (mBgmusicList == null || mBgmusicMap == null) {
			return;
		}
		if (pid <= 0) {
			return;
		}
		List<RunningAppProcessInfo> runningAppProcesses = mActivityManager
				.getRunningAppProcesses();
		Set<Integer> activePid = new HashSet<Integer>();
		Set<String> activePkgs = new HashSet<String>();
		synchronized (mBgmusicMap) {
			if (!active) {
				mBgmusicMap.remove(tag);
			} else {
				mBgmusicMap.put(tag, pid);
			}
			if (runningAppProcesses != null && runningAppProcesses.size() > 0) {
				for (RunningAppProcessInfo proc : runningAppProcesses) {
					if (mBgmusicMap.containsValue(proc.pid)) {
						activePid.add(proc.pid);
						if (proc.pkgList != null) {
							for (String pkgName : proc.pkgList) {
								activePkgs.add(pkgName);
							}
						}
					}
				}
			}
		}
		// Built outside this lock and swapped in under it, so readers never see a partly filled
		// list.
		synchronized (mBgmusicList) {
			mBgmusicList.clear();
			mBgmusicList.addAll(activePkgs);
		}
	}

	/**
	 * Splits on commas without trimming, so "a,b" gives [a, b] while "a, b" gives [a,  b]; a null
	 * or empty setting clears the list. Locks on the list, so it needs systemReady to have created
	 * it.
	 */
	private void reloadKillBackgroundServiceslist() {
		String killPackageNames = Settings.System.getString(
				mContext.getContentResolver(),
				"kill_background_services_list");
		synchronized (mBackgroundServicesUserlist) {
			mBackgroundServicesUserlist.clear();
			if (killPackageNames != null && killPackageNames.length() > 0) {
				for (String packageName : killPackageNames.split(",")) {
					mBackgroundServicesUserlist.add(packageName);
				}
			}
		}
	}

	private void reloadBackgroundServicesLimitCount() {
		// A missing setting gives 0, which makes service killing and skipping consult only the
		// whitelist.
		mBackgroundServicesCount = Settings.System.getInt(
				mContext.getContentResolver(),
				"background_services_limit_count", 0);
	}

	/**
	 * Only for boot-completed with a non-empty whitelist: removes in place every resolved receiver
	 * whose package is not exactly in the list. Decrementing i and N after a removal re-examines
	 * the element that shifted into slot i and keeps the bound in range.
	 */
	public void resolverReceiver(Intent intent, List resolvers) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && mBootCompletedBroadcastWhitelist != null && mBootCompletedBroadcastWhitelist.size() > 0) {
			int N = resolvers.size();
			for (int i = 0; i < N; i++) {
				ResolveInfo r = (ResolveInfo) resolvers.get(i);
				if (!mBootCompletedBroadcastWhitelist
						.contains(r.activityInfo.packageName)) {
					Slog.i(TAG, "prevent from boot complete broadcast: "
							+ r.activityInfo.packageName);
					resolvers.remove(i);
					i--;
					N--;
				}
			}
		}
	}

	/**
	 * Returns true when the service start should be skipped. Wallpaper services and intents with
	 * no package or component are never skipped, and neither are packages owning one of the
	 * mBackgroundServicesCount + 1 most recent tasks.
	 */
	public boolean skipService(Intent service) {
		String action = service.getAction();
		if (action != null
				&& "android.service.wallpaper.WallpaperService".equals(action)) {
			return false;
		}
		String packageName = service.getPackage();
		if (packageName == null) {
			ComponentName component = service.getComponent();
			if (component != null) {
				packageName = component.getPackageName();
			}
		}
		if (packageName == null) {
			Slog.i(TAG, "Do not skip unhandled service " + service);
			return false;
		}
		if (!isTopActivity(mBackgroundServicesCount, packageName)) {
			boolean allowStartService = false;
			// Mirrors executeKillBackgroundCount: a count of 0 checks only the whitelist,
			// otherwise the user list can also allow the start.
			if (mBackgroundServicesCount == 0) {
				allowStartService = isWhitelistBackgroundTask(packageName);
			} else {
				allowStartService = allowBackgroundTask(packageName);
			}
			if (!allowStartService) {
				Slog.i(TAG, "skipService " + service
						+ " because of activity not started!");
				return true;
			}
		}
		return false;
	}

	public void systemReady() {
		ContentResolver cr = mContext.getContentResolver();
		Resources resources = mContext.getResources();
		// Resources and settings are read before taking the lock, so only the field assignments
		// happen under it.
		String[] bootCompList = resources
				.getStringArray(R.array.boot_completed_broadcast_whitelist);
		boolean killEnabled = Settings.System.getInt(cr,
				"kill_background_services", 0) != 0;
		String[] whitelist = resources
				.getStringArray(R.array.background_services_whitelist);
		synchronized (this) {

			mBootCompletedBroadcastWhitelist = new ArrayList<String>();
			if (bootCompList != null) {
				for (String str : bootCompList) {
					mBootCompletedBroadcastWhitelist.add(str);
				}
			}
			mKillBackgroundServices = killEnabled;
			mBackgroundServicesWhitelist = new ArrayList<String>();
			if (whitelist != null) {
				for (String str : whitelist) {
					mBackgroundServicesWhitelist.add(str);
				}
			}
			// These lists must exist before the receivers, observer and reload calls below, which
			// all lock on or fill them.
			mBackgroundServicesUserlist = new ArrayList<String>();
			mInputMethodList = new ArrayList<String>();
			mBgmusicList = new ArrayList<String>();
			mBgmusicMap = new HashMap<String, Integer>();
		}
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addDataScheme("package");
		mContext.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				reloadInputMethodList();
			}
		}, packageFilter);
		IntentFilter bgMusicFilter = new IntentFilter();
		bgMusicFilter.addAction("com.android.bgmusic");
		mContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String tag = intent.getStringExtra("key");
				int pid = intent.getIntExtra("pid", -1);
				boolean active = intent.getBooleanExtra("playing", false);
				updateBgmusicList(tag, pid, active);
			}
		}, bgMusicFilter, android.Manifest.permission.MODIFY_AUDIO_ROUTING, null);
		// Handing mHandler to the observer makes onChange run on the same thread as the kill
		// messages.
		mSettingsObserver = new SettingsObserver(mHandler);
		cr.registerContentObserver(
				Settings.System
						.getUriFor("kill_background_services_list"),
				false, mSettingsObserver, UserHandle.USER_ALL);
		// Initial loads, since the receiver and observers fire only on later changes; the
		// kill_background_services switch itself has no observer and is read only once above.
		reloadInputMethodList();
		reloadKillBackgroundServiceslist();
		cr.registerContentObserver(
				Settings.System
						.getUriFor("background_services_limit_count"),
				false, mSettingsObserver, UserHandle.USER_ALL);
		reloadBackgroundServicesLimitCount();
	}
}
