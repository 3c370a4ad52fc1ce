/*
 * Maps command names to command classes and runs each call on a new instance. On first lookup
 * every known class is instantiated once to read its name. getCommand is synchronized, so the map
 * is filled by one thread only. An unknown name raises CommandError.
 */
package com.calmebex.mobileadapter.dataprovider.command;

import java.util.HashMap;
import java.util.Map;

public class CommandFactory {
    /**
     * Each class needs a public no-argument constructor for newInstance; if two share a name, the
     * later entry wins.
     */
    private static final Class[] KNOWN_COMMANDS = {
            PingCmd.class,
            KillCmd.class,
            DeviceIdCmd.class,
            DiskInfoCmd.class,
            StopCmd.class,
            StartCmd.class,
            StatusCmd.class,
            ExecuteCmd.class,
            QueryCmd.class,
            MoveFileCmd.class,
            HeartbeatCmd.class,
            AutoupdateCtlCmd.class,
            ExtdbCtlCmd.class,
            VersionCmd.class,
            DeviceInfoCmd.class,
            ClearDatabaseCmd.class,
            KeyDriverCmd.class,
            DownloadFileCmd.class,
            AMQPCallCmd.class,
            ReplaceCmd.class,
            ReloadRMQCmd.class,
            ReinstallCmd.class,
            CleanEventsCmd.class,
            TestUpdateCmd.class,
            BatchSQLCmd.class
    };
    private static Map<String,Class> commands = new HashMap<>();

    private static void fillCommands() throws InstantiationException, IllegalAccessException {
        for (Class klass : KNOWN_COMMANDS) {
            BaseCommand cmd = (BaseCommand) klass.newInstance();
            commands.put(cmd.name, klass);
        }
    }

    public synchronized static BaseCommand getCommand(String commandText) throws Exception {
        // Lazy fill on first use.
        if (commands.isEmpty()) fillCommands();
        if (!commands.containsKey(commandText))
            throw new BaseCommand.CommandError("Unsupported command: "+commandText);
        // Returns a fresh instance, so per-call fields such as args are not shared.
        return (BaseCommand) commands.get(commandText).newInstance();
    }

    public static String runCommand(String commandText, String args) throws Exception {
        BaseCommand cmd = getCommand(commandText);
        return cmd.runCommand(args);
    }

}
