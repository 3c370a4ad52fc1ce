/*
 * Base for all commands. Each subclass fixes its command name in its constructor. CommandFactory
 * creates a fresh instance per call, and runCommand stores the raw argument string and then calls
 * run. Helpers parse the arguments as JSON, fetch Subsystems, and format {"result":...} replies.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import com.calmebex.mobileadapter.dataprovider.Service;
import com.calmebex.mobileadapter.dataprovider.Subsystems;
import com.calmebex.mobileadapter.dataprovider.updater.Updater;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

abstract class BaseCommand {
    protected final String name;
    private Subsystems subsys = null;
    protected String args;

    public static class CommandError extends Exception {
        public CommandError(String msg) {
            super(msg);
        }
    }

    public BaseCommand(String name) {
        this.name = name;
    }

    protected JsonNode jsonNodeArgs() throws JsonProcessingException {
        return new ObjectMapper().readTree(args);
    }

    public String runCommand(String args) throws Exception {
        // Must be set before run, since jsonNodeArgs parses this field.
        this.args = args;
        return run();
    }

    protected Subsystems subsystem() {
        // Cached per instance; instances are created per call, so the cache lasts one command.
        if (subsys == null) {
            subsys = Service.getSubsystem();
        }
        return subsys;
    }

    protected Updater updater() throws Exception {
        return subsystem().getUpdater();
    }

    protected String boolResult(boolean r) {
        return "{\"result\":" + (r ? "true" : "false") + "}";
    }

    protected String intResult(int r) {
        return "{\"result\":" + String.valueOf(r) + "}";
    }

    protected String stringResult(String r) {
        return "{\"result\":\"" + r + "\"}";
    }

    protected abstract String run() throws Exception;
}
