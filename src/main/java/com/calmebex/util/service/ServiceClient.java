/*
 * Starts and binds a service in another package and holds the interface built from its binder.
 * getService returns the held interface if there is one. Otherwise it starts the service, binds it
 * and waits up to connectTimeout for onServiceConnected to supply one. After an unexpected
 * disconnect it binds again, unless disconnect was called first.
 */
package com.calmebex.util.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class ServiceClient<T> implements ServiceConnection {
    private T _service = null;

    protected synchronized void _setService(T service) {
        _service = service;
    }

    protected synchronized T _getService() {
        return _service;
    }

    /**
     * Set by disconnect and by failed starts, so that onServiceDisconnected does not bind again.
     */
    private volatile boolean disconnected = false;
    /**
     * Milliseconds that startService waits for the binding; the default is 1000.
     */
    private int connectTimeout = 1000;

    private final String serviceClassName;
    private final String pkg;
    private final String binderName;
    private final Context context;

    public ServiceClient(Context context, String pkg, String serviceClassName, String binderName) {
        this.context = context;
        this.pkg = pkg;
        this.serviceClassName = serviceClassName;
        this.binderName = binderName;
    }

    public void setConnectTimeout(int timeoutMillisec) {
        connectTimeout = timeoutMillisec;
    }

    public void disconnect() {
        disconnected = true;

        if (_getService() != null) {
            context.unbindService(this);
            _setService(null);
        }
    }

    protected void startService() throws Exception {
        try {
            disconnected = false;
            Intent i = new Intent();
            i.setComponent(new ComponentName(pkg, serviceClassName));
            if (context.startForegroundService(i) == null) {
                throw new Exception("Service not started");
            }
            // Binding and waiting under the same lock means onServiceConnected cannot notify
            // before wait has released the lock; wait returns after the timeout even if no binding
            // arrived.
            synchronized (this) {
                connectToRemoteService();
                wait(connectTimeout);
            }
            if (_getService() == null) {
                throw new RuntimeException("Service not binded");
            }
        } catch (Exception e) {
            disconnected = true;
            // Unbinds any half-made binding; the exception is ignored when nothing was bound.
            try { context.unbindService(this); } catch (IllegalArgumentException notBound) { }
            throw e;
        }
    }

    public boolean stopService() throws ClassNotFoundException {
        disconnect();
        return  context.stopService(new Intent().setComponent(new ComponentName(pkg, serviceClassName)));
    }

    public T getService() throws Exception {
        T s = _getService();
        if (s != null) return s;

        startService();
        return _getService();
    }

    public abstract Netpack runCommand(String command, Netpack args) throws Exception;

    private void connectToRemoteService() {
        if (disconnected) return;

        Intent serviceIntent = new Intent(binderName);
        serviceIntent.setPackage(pkg);
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    public abstract T convertBinder(IBinder iBinder);

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // Stores the interface before notifying, so the waiting startService sees it when it
        // wakes.
        _setService(convertBinder(iBinder));
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        _setService(null);
        // Requests a new binding; connectToRemoteService does nothing after disconnect.
        connectToRemoteService();
    }
}
