/*
 * Sends commands to the bound service and moves any payload over the split limit in parts.
 * runCommand first passes the arguments through processArgs. That method uploads a large payload
 * part by part and replaces it with a short split header. runCommand then sends the command and
 * passes the reply through processResult, which downloads and reassembles a split reply. The local
 * SplitMessage holds a payload only while its parts are being moved.
 */
package com.calmebex.util.service;

import android.content.Context;
import android.os.IBinder;

public class CalmebexServiceClient extends ServiceClient<ICalmebexService> {
    private SplitMessage splitMessage = new SplitMessage();

    public CalmebexServiceClient(Context context, String pkg, String serviceClassName, String binderName) {
        super(context, pkg, serviceClassName, binderName);
    }

    private Netpack processArgs(Netpack args) throws Exception {
        // Payloads of 100000 bytes or less go out unchanged.
        if (!splitMessage.needSplit(args)) {
            return args;
        }

        ICalmebexService service = getService();
        Netpack sml = splitMessage.addMessage(args);
        String id = sml.stringValueNoCheck();

        try {
            for (int i = 0; i < sml.count; i++) {
                Netpack result = service.splitMessage(id, splitMessage.getMessagePart(id, i), i);
                result.checkError();
            }
        } finally {
            // Runs even if an upload fails, so the local copy of the payload is dropped.
            splitMessage.clearMessage(id);
        }

        return sml;
    }

    private Netpack processResult(Netpack result) throws Exception {
        if (result == null) {
            throw new ServiceError("Result is null");
        }

        result.checkError();

        if (!result.isSplit()) {
            return result;
        }

        ICalmebexService service = getService();
        String id = result.stringValueNoCheck();

        // Parts must be fetched in order from 0, because addMessagePart rejects any other order.
        for (int i = 0; i < result.count; i++) {
            Netpack part = service.getSplitResult(id, i);
            part.checkError();
            splitMessage.addMessagePart(id, part, i);
        }

        return splitMessage.getMessage(result);
    }

    @Override
    public Netpack runCommand(String command, Netpack data) throws Exception {
        ICalmebexService service = getService();
        data = processArgs(data);
        Netpack result = service.runCommand(command, data);
        result = processResult(result);
        result.checkError();
        return result;
    }

    @Override
    public ICalmebexService convertBinder(IBinder binder) {
        return ICalmebexService.Stub.asInterface(binder);
    }
}
