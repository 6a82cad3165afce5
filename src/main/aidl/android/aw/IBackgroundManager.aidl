package android.aw;

/** The calls that a client in another process makes to BackgroundManagerService. */
interface IBackgroundManager {
	boolean allowBackgroundTask(String packageName);
	void killBackgroundTaskImmediately();
	void managerPackage(String packageName, long currentTime);
}
