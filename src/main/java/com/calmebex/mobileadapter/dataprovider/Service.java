/*
 * Runs the data provider as a foreground Android service. On creation it posts an ongoing
 * notification, records itself as the shared static context, and builds and initialises one
 * Subsystems object. Clients bind with action "provider" to get the legacy AIDL stub, or with
 * "provider2" to get a ServiceBinder. Both hand a command name and string arguments to
 * CommandFactory. Only the legacy path sends large arguments and results through the SplitMessage
 * store as numbered parts. Static accessors give command code the context and Subsystems, and
 * onDestroy clears them again.
 */
package com.calmebex.mobileadapter.dataprovider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.calmebex.mobileadapter.dataprovider.command.CommandFactory;
import com.calmebex.mobileadapter.dataprovider.util.SplitMessage;
import com.calmebex.util.Log;
import com.calmebex.util.service.Netpack;
import com.calmebex.util.service.ServiceBinder;

public class Service extends android.app.Service {
	private static final String TAG="Service";
	static {
		// Loaded once, when the class is first initialised, before any Service instance exists.
		System.loadLibrary("dataprovider");
	}
	
	/* Service data */
	protected static Context _instance;
	/**
	 * Static, so it outlives a single Service object in the same process; a non-null value tells
	 * onCreate that start-up already happened.
	 */
	protected static Subsystems _subsystems;
	/**
	 * Holds incoming argument parts and outgoing result parts between separate legacy binder
	 * calls; onDestroy clears it.
	 */
	protected SplitMessage splitMessage = new SplitMessage();

	/**
	 * Registers a notification channel keyed by the package name, then builds an ongoing
	 * notification on it, since on Android 8 and later a notification needs an existing channel.
	 */
	private Notification buildNotification() {
		String NOTIFICATION_CHANNEL_ID = getApplicationInfo().packageName;
		String channelName = "BIT:ERP DataProvider";
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
		chan.setLightColor(Color.BLUE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		return notificationBuilder.setOngoing(true)
				.setSmallIcon(R.drawable.ic_stat_name)
				.setContentTitle("App is running in background")
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the early return, so every onCreate promotes the service to the foreground;
		// the notification id must be non-zero.
		startForeground(1, buildNotification());
		if (_subsystems != null)
			return; // Service already started
		
		// Context and logger are set before Subsystems is created, so logging works during its
		// init.
		setContext(this);
		Log.i(TAG, "Service created");
		
		try {
			_subsystems = new Subsystems();
			_subsystems.init();
		} catch (Exception ex) {
			Log.printStackTrace(ex);
		}
	}
	
	public void kill() {
		// Only asks the system to stop; teardown happens in onDestroy.
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		String action= intent.getAction();
		// A null or unrecognised action returns null, so that bind yields no interface.
		if (action == null)
			return null;
		if (action.equals("provider"))
			return old_binder;
		else if (action.equals("provider2"))
			return binder.getBinder();
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Subsystems stop first, then split parts and the binder are released, and the statics are
		// nulled last so the next onCreate initialises again.
		_subsystems.close();
		splitMessage.clear();
		binder.onDestroy();
		
		/* Release static variables */
		_subsystems = null;
		_instance = null;
		stopForeground(0);
		
		Log.i(TAG, "Service destroyed");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY makes the system recreate the service after killing it, which runs onCreate
		// again.
		return START_STICKY;
	}
	
	@Override
	public void onTrimMemory(int level) {
		Log.w(TAG, "OnTrimMemory level "+level);
		super.onTrimMemory(level);
	}
	
	
	/*** Legacy AIDL interface ***/
	private final IDataProvider.Stub old_binder = new IDataProvider.Stub() {
		// Reports version 1 of the legacy interface.
		@Override
		public int getVersion() {
			return 1;
		}

		// Reassembles arguments that SplitMessage recognises as split, runs the command, and if
		// the result needs splitting stores it and returns what addMessage gives back; any
		// exception becomes an error Result instead of crossing the binder.
		@Override
		public Result runCommand(String name, String args) {
			try {
				if (splitMessage.isSplit(args))
					args = splitMessage.getMessage(args);

				String result = CommandFactory.runCommand(name, args);
				Log.d(TAG, "Command " + name);
				if (splitMessage.needSplit(result))
					return new Result(splitMessage.addMessage(result));
				return new Result(result);
			} catch (Exception ex) {
				Log.e(TAG, "Command " + name + " error " + ex.toString());
				Log.printStackTrace(ex);
				return Result.errorResult(ex.toString());
			}
		}

		// Stores one part keyed by command, session, part number and total; parts stored here are
		// what runCommand later reassembles.
		@Override
		public Result splitMessage(String command, String data, int sessionid, int part, int full) {
			try {
				splitMessage.addMessagePart(command, data, sessionid, part, full);
				return new Result("{\"result\":true}");
			} catch (Exception ex) {
				Log.e(TAG, "SplitMessage error " + ex.toString());
				Log.printStackTrace(ex);
				return Result.errorResult(ex.toString());
			}
		}
		
		@Override
		public Result getSplitResult(String command, int part) {
			try {
				return new Result(splitMessage.getMessagePart(command, part));
			} catch (Exception ex) {
				Log.e(TAG, "GetSplitResult error " + ex.toString());
				Log.printStackTrace(ex);
				return Result.errorResult(ex.toString());
			}			
		}
	};
	
	/**
	 * Newer interface: passes the Netpack's string value straight to CommandFactory, with no
	 * splitting; exceptions propagate to ServiceBinder.
	 */
	private final ServiceBinder binder = new ServiceBinder("Service") {
		@Override
		public Netpack runCommandInternal(String name, Netpack args) throws Exception {
			String result = CommandFactory.runCommand(name, args.stringValue());
			return new Netpack(result);
		}
		
	};
	
	
	/*** Static methods ***/
	public static Context getContext(boolean useException)
			throws NullPointerException {
		// With useException false a missing instance returns null instead of throwing.
		if (_instance == null && useException)
			throw new NullPointerException("Service instance is null");
		return _instance;
	}
	public static Context getContext() throws NullPointerException {
		return getContext(true);
	}
	
	/**
	 * The cast relies on the stored context being this Service; it throws if no instance is set.
	 */
	public static Service getInstance() { return (Service)getContext(); }
	
	public static void setContext(Context c) {
		// Each call also re-initialises the logger with fixed tags.
		_instance = c;
		
		// Init logger
		Log.init(c, "DataProvider", "dprovider", 
				new Log.LogContext("DP", "0.0.0.147415"));
		
	}

	public static Subsystems getSubsystem() {
		// Throws before onCreate has built the instance, after onDestroy, or if construction
		// failed.
		if (_subsystems == null)
			throw new NullPointerException("Subsystems instance is null");

		return _subsystems;
	}
	public static void setSubsystems(Subsystems service) {
		_subsystems = service;
	}
}
