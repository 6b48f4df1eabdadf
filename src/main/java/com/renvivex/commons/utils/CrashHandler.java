/*
 * Catches uncaught exceptions for the whole process, writes a report of package, device and stack
 * details to a file on external storage, and then ends the process. The Builder constructs the
 * handler, which registers itself as the default handler, and sets the context and app name that
 * collectDeviceInfo and the report file names need. On a crash, handleException collects, formats
 * and saves the report. uncaughtException then either schedules a relaunch through AlarmManager,
 * when restart is enabled and hasRecentCrash returns true, or waits three seconds, and kills the
 * process.
 */
package com.renvivex.commons.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	/**
	 * The handler that was installed before this one, captured in the constructor; it is called
	 * only when handleException returns false.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Hidden directory at the external storage root; reports are written here and hasRecentCrash
	 * scans it.
	 */
	private static final String crashDir = Environment
			.getExternalStorageDirectory() + File.separator + ".crash"
			+ File.separator;

	/**
	 * Filled by collectDeviceInfo; HashMap order is unspecified, so report lines appear in no
	 * fixed order.
	 */
	private HashMap<String, String> deviceInfo = new HashMap<String, String>();

	private int maxCrashAgeMillis = 20000;

	private boolean restartEnabled;
	private int maxCrashFiles = 3;
	private String packageName;
	private String activityClassName;
	private Context context;
	private String appName;
	private MessageListener messageListener;
	private ThrowableListener throwableListener;

	/**
	 * Formats the time in report file names and parses it back in hasRecentCrash, so both depend
	 * on this one pattern; with one-second resolution, two reports in the same second share a name
	 * and the later write replaces the file.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yy-MM-dd-HH-mm-ss");

	/**
	 * Installation happens here, so creating a Builder already replaces the process default
	 * handler.
	 */
	private CrashHandler() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	void setAppName(String appName) {
		this.appName = appName;
	}

	void setThrowableListener(ThrowableListener throwableListener) {
		this.throwableListener = throwableListener;
	}

	void setContext(Context context) {
		this.context = context;
	}

	private void notifyMessage(String message) {
		if (messageListener != null) {
			messageListener.onMessage(message);
		}
	}

	private void notifyThrowable(Throwable throwable) {
		if (throwableListener != null) {
			throwableListener.onThrowable(throwable);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {

		// handleException returns true on every path, so control always reaches the else branch,
		// which ends the process.
		if (!handleException(throwable) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			// When restart is enabled and hasRecentCrash returns true, an alarm relaunches the
			// named activity in a new task.
			if (restartEnabled && hasRecentCrash()) {
				ConsoleLog.logError(TAG, "schedule restart");
				Intent intent = new Intent();
				intent.setClassName(packageName, activityClassName);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent restartIntent = PendingIntent.getActivity(
						context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// 3秒钟后重启应用
				alarmManager.set(AlarmManager.RTC,
						System.currentTimeMillis() + 3000, restartIntent);

			} else {
				try {
					// Otherwise the crashing thread waits three seconds before the process is
					// killed.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					ConsoleLog.logError(TAG, "got error:" + e);
				}
			}

			android.os.Process.killProcess(android.os.Process.myPid());

			System.exit(-1); // 退出进程
		}
	}

	private boolean handleException(Throwable throwable) {
		// A null throwable skips the report but still counts as handled.
		if (throwable == null) {
			return true;
		}
		final String msg = throwable.getMessage();

		// Listeners hear of the crash only when restart is disabled.
		if (!restartEnabled) {
			notifyMessage(msg);
			notifyThrowable(throwable);
		}

		// Needs the context set through Builder; device info is refreshed on each crash.
		collectDeviceInfo(context);

		String reportContent = buildCrashReport(throwable);
		saveCrashLog(reportContent);
		return true;
	}

	private void collectDeviceInfo(Context ctx) {
		// Any caught exception ends collection early; entries already put stay in deviceInfo.
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "not set"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
				// Reads the fields declared by Build, such as MODEL, through reflection.
				Field[] fields = Build.class.getDeclaredFields();
				for (Field field : fields) {
					// Only Build's static fields describe the device; an instance field that the
					// runtime may add has no value without a receiver.
					if (!Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					field.setAccessible(true);

					String key = field.getName();
					// The field is static, so null is passed as the receiver.
					String value = field.get(null).toString();

					deviceInfo.put(key, value);
					// ConsoleLog.debug has an empty body, so this line writes nothing.
					ConsoleLog.debug(TAG, field.getName() + " : "
							+ field.get(null));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			ConsoleLog.logError(TAG, "got error while collecting package info:"
					+ e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void saveCrashLog(String reportContent) {
		String time = dateFormat.format(new Date());
		// For the app name demo, the file is demo-crash- followed by the formatted time and .txt,
		// the shape that hasRecentCrash splits apart again.
		String filename = appName + "-crash-" + time + ".txt";
		// Without mounted external storage, the report is dropped.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			File dir = new File(crashDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(crashDir + filename);
				// Uses the platform default charset; an existing file with the same name is
				// overwritten.
				fos.write(reportContent.getBytes());
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private String buildCrashReport(Throwable throwable) {
		StringBuilder sb = new StringBuilder();
		// Report layout: device lines, a blank line, the message (a null message prints as null),
		// then stack traces.
		sb.append(formatDeviceInfo());
		sb.append(throwable.getMessage() + "\n");
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		// printStackTrace already prints the Caused by chain, so this loop writes each cause's
		// trace a second time.
		Throwable cause = throwable.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		String stacktrace = writer.toString();

		sb.append(stacktrace);

		printWriter.close();
		return sb.toString();
	}

	private String formatDeviceInfo() {
		StringBuilder sb = new StringBuilder();

		Iterator<Map.Entry<String, String>> iter = deviceInfo.entrySet()
				.iterator();

		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();

			sb.append(entry.getKey() + " = " + entry.getValue() + "\n");
		}
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Returns true when storage is unmounted or the directory cannot be made. Otherwise it parses
	 * the times from files named appName-crash-time.txt, skipping any that fail to parse, sorts
	 * them with CrashTimeComparator, and returns true if any of the first three is older than
	 * 20000 ms. A file written 25 seconds ago therefore yields true; no matching files yields
	 * false.
	 */
	private boolean hasRecentCrash() {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			File pathFile = new File(crashDir);

			pathFile.mkdirs();
			if (pathFile.exists()) {
				File[] files = pathFile.listFiles();

				List<Long> ages = new ArrayList<Long>();
				for (File file : files) {
					String name = file.getName();
					if (name.startsWith(appName)) {
						String[] split = name.split("-crash-");
						if (split.length >= 2) {
                            ConsoleLog.logError(TAG, split[1]);
							String timeStr = split[1].substring(0,
							split[1].length() - ".txt".length());
							try {
								Date time = dateFormat.parse(timeStr);
								ages.add(time.getTime());
							} catch (ParseException e) {
								ConsoleLog
										.logError(TAG,
												"an error occured while parse crash file...:"
														+ e);
							}
						}
					}
				}
				Collections.sort(ages, new CrashTimeComparator(this));
				long currentTime = System.currentTimeMillis();

				for (int i = 0; i < maxCrashFiles && i < ages.size(); i++) {
					if (currentTime - ages.get(i) > maxCrashAgeMillis) {
						return true;
					}
				}
				return false;
			}
		}

		return true;
	}

	public interface ThrowableListener {
		void onThrowable(Throwable throwable);
	}

	public interface MessageListener {
		void onMessage(String message);
	}

	/**
	 * The Builder's constructor already creates and installs the handler; build only returns it.
	 */
	public static class Builder {

		private CrashHandler crashHandler;

		public Builder(Context context) {
			crashHandler = new CrashHandler();
			crashHandler.setContext(context);
		}

		public Builder setAppName(String appName) {
			crashHandler.setAppName(appName);
			return this;
		}

		public Builder setThrowableListener(ThrowableListener throwableListener) {
			crashHandler.setThrowableListener(throwableListener);
			return this;
		}

		public CrashHandler build() {
			return crashHandler;
		}
	}
}
