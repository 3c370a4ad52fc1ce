/*
 * Acts as the service side of the interface: subclasses implement runCommandInternal and hand the
 * Stub from getBinder to clients. A large argument arrives as parts that splitMessage stores under
 * one id, followed by a split header that runCommand turns back into the full payload. A large
 * reply is stored the same way, and the client fetches it with getSplitResult.
 */
package com.calmebex.util.service;

import android.os.RemoteException;

import com.calmebex.util.Log;

public abstract class ServiceBinder {
    private final String tag;
    /**
     * One store serves every client of this binder; its methods are synchronized, so Binder
     * threads can call them at the same time.
     */
    private final SplitMessage splitMessage = new SplitMessage();

    public ServiceBinder(String tag) {
        this.tag = tag;
    }

    public void onDestroy() {
        splitMessage.clear();
    }

    public abstract Netpack runCommandInternal(String command, Netpack args) throws Exception;

    private final ICalmebexService.Stub binder = new ICalmebexService.Stub() {
        @Override
        public Netpack runCommand(String command, Netpack args) throws RemoteException {
            try {
                if (args.isSplit()) {
                    args = splitMessage.getMessage(args);
                }

                Netpack ret = runCommandInternal(command, args);

                Log.d(tag,"Command " + command);
                // A reply over the split limit is kept here, and only its header is returned.
                if (splitMessage.needSplit(ret)) {
                    return splitMessage.addMessage(ret);
                }

                return ret;
            } catch (Exception e) {
                Log.e(tag, "Command " + command + " error " + e.toString());
                Log.printStackTrace(e);
                // Failures go back as an error Netpack instead of a RemoteException, so the
                // client's checkError throws a ServiceError with this text.
                return Netpack.errorResult(e.toString());
            }
        }

        @Override
        public Netpack splitMessage(String id, Netpack sml, int index) throws RemoteException {
            try {
                splitMessage.addMessagePart(id, sml, index);
                return new Netpack("{\"result\":true}");
            } catch (Exception e) {
                Log.e(tag, "SplitMessage error " + e.toString());
                Log.printStackTrace(e);
                return Netpack.errorResult(e.toString());
            }
        }

        @Override
        public Netpack getSplitResult(String id, int partIndex) throws RemoteException {
            try {
                return  splitMessage.getMessagePart(id, partIndex);
            } catch (Exception e) {
                Log.e(tag, "GetSplitResult error " + e.toString());
                Log.printStackTrace(e);
                return Netpack.errorResult(e.toString());
            }
        }

        @Override
        public int getVersion() {
            //Version 2
            return 2;
        }
    };

    public ICalmebexService.Stub getBinder() {
        return binder;
    }
}
