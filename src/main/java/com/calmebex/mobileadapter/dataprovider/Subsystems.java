/*
 * Manages the lifecycle of the provider's back end behind a small state machine: query databases,
 * the message-queue client, an embedded server, the log sender, the updater and a periodic event
 * queue. init moves from NotInitialized to Stopped, and if a database-file preference exists it
 * restarts from the config stored in that database. start validates a config, opens each database
 * and starts networking, and stop reverses this. The database and queue getters call checkService,
 * so they fail unless the state is Running. status reports the state as its ordinal, raised to
 * RMQError when the queue reports errors.
 */
package com.calmebex.mobileadapter.dataprovider;

import com.calmebex.mobileadapter.dataprovider.db.IQueryDB;
import com.calmebex.mobileadapter.dataprovider.db.IncomingDatabase;
import com.calmebex.mobileadapter.dataprovider.db.OutgoingDatabase;
import com.calmebex.mobileadapter.dataprovider.rmq.RabbitMQ;
import com.calmebex.mobileadapter.dataprovider.updater.Updater;
import com.calmebex.mobileadapter.dataprovider.util.FileDownloader;
import com.calmebex.mobileadapter.dataprovider.util.Helper;
import com.calmebex.mobileadapter.dataprovider.util.PeriodicalEvents;
import com.calmebex.mobileadapter.dataprovider.util.ServiceConfig;
import com.calmebex.util.Log;
import com.calmebex.util.LogSender;
import com.calmebex.util.net.DPSockets;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;

public class Subsystems implements Closeable {
	private static final String TAG = "Subsystems";
	/**
	 * status sends the ordinal, so order matters: Running 0, NotInitialized 1, Stopped 2, RMQError
	 * 3. RMQError is only reported and never assigned to state.
	 */
	enum State {
		Running, 
		NotInitialized,
		Stopped,
		RMQError
	}
	
	class ServiceError extends Exception {
		public ServiceError(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Preference key for the outgoing database file; a missing or empty value means there is no
	 * saved config, so autostart is skipped.
	 */
	public static final String DBFILE = "dbfile";
	private final RabbitMQ rmq = new RabbitMQ();

	protected Updater upd = new Updater();
	
	/* Service data */
	private State state = State.NotInitialized;
	private ServiceConfig config = null;
	private final PeriodicalEvents events = new PeriodicalEvents();
	private final Server server = new Server();

	public Subsystems() throws Exception {
	}
	
	@Override
	public void close() {
		// Returning to NotInitialized lets init run again.
		stop();
		state = State.NotInitialized;
	}

	public void init(){
		if (state != State.NotInitialized) {
			Log.e(TAG, "Subsystems already initialized");
			return;
		}
		// Set before the preference check, so a later start works even when there is no saved
		// config.
		state = State.Stopped;
		String dbfile = Helper.readPreference(DBFILE);
		if (dbfile == null || dbfile.isEmpty())
			return;

		startWithOldConfig();
		// retry failed file downloads
		FileDownloader.instance().reportFailed();
	}

	/**
	 * Opens a short-lived OutgoingDatabase just to read the service config and updater settings,
	 * closes it in finally, then starts. Failures are only logged, and clearDatabases also relies
	 * on this restart path.
	 */
	private void startWithOldConfig() {
		try {
			String dbfile = Helper.readPreference(DBFILE);
			if (dbfile == null || dbfile.isEmpty())
				return;

			OutgoingDatabase db = new OutgoingDatabase(dbfile);
			db.open();
			ServiceConfig cfg = null;
			JsonNode autoupdate = null;
			try {
				cfg = ServiceConfig.loadFromDB(db);
				autoupdate = db.loadSettings(Updater.CONFIG);
			} finally {
				db.close();
			}

			start(cfg);
			upd.configure(autoupdate);
		} catch (Exception ex) {
			Log.e(TAG, "Subsystems autostart failed");
			Log.printStackTrace(ex);
		}
	}

	private JsonNode startResult(String message) {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("result", message);
		return node;
	}
	
	public JsonNode start(ServiceConfig config) throws Exception {
		// Validation comes before the stop below, so an invalid config leaves a running setup
		// untouched.
		config.validate();
		// A Running state is stopped first, so start acts as a restart; only NotInitialized then
		// fails the next check.
		if (state == State.Running)
			stop();
		
		if (state != State.Stopped)
			throw new ServiceError("Service not initialized");

		Helper.setDeviceId(config.deviceId());
		for (IQueryDB db : config.databases.values()) {
			// Each database gets the full config JSON before it is opened; if one throws, state is
			// still Stopped.
			db.start(config.toJson());
			db.open();
		}


		this.config = config;
		state = State.Running;
		config.save();
		rmq.start(config);
		server.start(config.toJson().get("server"));
		LogSender.addInetListener(rmq);
		LogSender.start(config.loggerConfig(), config.deviceId());
		return startResult("Started");
	}

	public void stop() {
		// Does nothing unless Running. Each database closes inside its own try, so one failure
		// does not skip the rest.
		if (state != State.Running)
			return;

		rmq.stop();
		server.stop();
		for (IQueryDB db : config.databases.values()) {
			try {
				db.close();
				db.stop();
			} catch (Exception ex) {
				Log.exc(TAG, ex);
			}

		}

		DPSockets.close();
		
		state = State.Stopped;
	}

	public void reloadRMQ() {
		rmq.reload();
	}
	
	/**
	 * A null or empty name clears every configured database, otherwise only the matching one. The
	 * setup is then restarted from stored config after a one-second pause, even if no name
	 * matched.
	 */
	public void clearDatabases(String database) throws Exception {
		stop();
		
		if (config == null || config.databases == null)
			throw new RuntimeException("Databases not set");
		
		for (String name: config.databases.keySet()) {
			if (database != null && !database.isEmpty())
				if (!database.equals(name)) continue;

			config.getDatabase(name).clear();
		}
		
		Thread.sleep(1000);
		startWithOldConfig();
	}

	
	/**
	 * Example: Running with publisherError "timeout" gives message "Running" and status 3; Stopped
	 * with errors stays status 2.
	 */
	public JsonNode status() {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		
		int status = state.ordinal();
		
		String message = state.name();
		
		String publisherError = rmq.publisherError();
		String consumerError = rmq.consumerError();
		long connect = rmq.getLastConnect();
		long exchange = rmq.getLastExchange();
		
		node.put("message", message);
		node.put("publisherError", publisherError);
		node.put("consumerError", consumerError);
		node.put("lastConnect", Helper.formatTime(connect));
		node.put("lastExchange", Helper.formatTime(exchange));
		node.put("updater", upd.status());

		// check for errors
		if (state == State.Running)
			if (!publisherError.isEmpty() || !consumerError.isEmpty())
				status = State.RMQError.ordinal();
		
		node.put("status", status);
		
		return node;
	}
	
	public boolean started() {
		return state == State.Running;
	}
	
	public void checkService() throws ServiceError {
		if (state != State.Running)
			throw new ServiceError("Service not started");
	}
	
	public ServiceConfig getConfig() {
		return config;
	}
	
	public JsonNode getLoggerConfig() {
		if (config == null)
			return null;
		
		return config.loggerConfig();
	}
	
	/**
	 * No running check; it reads whatever config the last successful start left, and fails if
	 * start never succeeded.
	 */
	public IQueryDB getQueryDatabase(String name) throws Exception {
		return config.getDatabase(name);
	}
	
	public OutgoingDatabase getOugoingDatabase()
			throws ServiceError {
		checkService();
		return config.outdb;
	}
	
	public IncomingDatabase getIncomingDatabase() throws ServiceError {
		checkService();
		return config.indb;
	}
	
	public Updater getUpdater() throws ServiceError {
		return upd;
	}
	
	public RabbitMQ getRMQ() throws ServiceError {
		checkService();
		return rmq;
	}

	
	/**
	 * Disables updates and saves the same node under Updater.CONFIG, which startWithOldConfig
	 * reads back on the next autostart.
	 */
	public void stopUpdate() throws Exception {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		node.put("update", false);
		upd.configure(node);
		config.outdb.saveSettingGroup(Updater.CONFIG, node);
	}
	
	public boolean canUpdate(){
		// Allows an update only when the outgoing count is exactly zero.
		int outgoing = config.outdb.outgoingCount();
		boolean can_update = (outgoing == 0);
		if (!can_update)
			Log.i(TAG, "Wont update. Outgoing: "+outgoing);
		return can_update;
	}

	public void addEvent(String type, String data) {
		// Queues the event with interval 0.
		addPeriodicalEvent(type, data, 0);
	}
	
	/**
	 * Wraps type and data as {"message":type,"data":data}; failures are only logged.
	 */
	public void addPeriodicalEvent(String type, String data, int interval) {
		try {
			Log.i(TAG, "Add event " + type + ": "+data);
			ObjectNode event = JsonNodeFactory.instance.objectNode();
			event.put("message", type);
			event.put("data", data);

			events.addEvent(event, interval);
		} catch (Exception ex) {
			Log.printStackTrace(ex);
		}
	}
	
	public void cleanPeriodicalEvents() {
		events.clean();
	}
	
	public JsonNode getEvents() {
		return events.getEvents();
	}
}
