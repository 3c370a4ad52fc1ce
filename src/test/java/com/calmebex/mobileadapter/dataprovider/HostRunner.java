package com.calmebex.mobileadapter.dataprovider;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/*
 * The host's part in a run of the app (left out of the test run; see README):
 * creates Service (autostart), runs each line "name {json args}" of -Dcommands through its "provider2" binder
 * on a binder thread and prints the results, keeps it up -DkeepUp seconds for TCP clients, the main looper
 * delivering all along, then destroys it.
 * -Dmode=restore then opens MainActivity, types -Dday and picks -Dmonth (1-12), taps the button and prints
 * the status and log.
 */
public class HostRunner extends AppTest {
    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        if (commands != null)
            for (String line : Files.readAllLines(Paths.get(commands))) {
                // Blank lines and lines starting with # are skipped.
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                // Splits at the first whitespace into name and arguments; a line with only a name
                // gets "{}".
                String[] cmd = line.trim().split("\\s+", 2);
                // Prints errors as well as results, since the value is read without the error
                // check.
                System.out.println("> " + cmd[0] + "\n" + onBinderThread(() -> runRaw(cmd[0], cmd.length > 1 ? cmd[1] : "{}")).stringValueNoCheck());
            }
        // keepUp is in seconds and defaults to 0, which returns at once.
        long end = System.currentTimeMillis() + Integer.getInteger("keepUp", 0) * 1000L;
        loopMainUntil(() -> System.currentTimeMillis() >= end);
        controller.destroy();

        if ("restore".equals(System.getProperty("mode"))) {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = activity.get();
            ((EditText) a.findViewById(R.id.day)).setText(System.getProperty("day", "2"));
            ((Spinner) a.findViewById(R.id.month)).setSelection(Integer.getInteger("month", 3) - 1);
            a.findViewById(R.id.button).performClick();
            TextView status = a.findViewById(R.id.status);
            // Gives up after 30 s if no status appears.
            waitFor(() -> status.getText().length() > 0);
            System.out.println("Status: " + status.getText() + "\n" + ((TextView) a.findViewById(R.id.log)).getText());
            activity.destroy();
        }
    }

    // a call as a binder thread makes it, for as long as it takes, while the main looper keeps delivering
    static <T> T onBinderThread(Callable<T> call) throws Exception {
        Future<T> f = Executors.newSingleThreadExecutor().submit(call);
        loopMainUntil(f::isDone);
        return f.get();
    }

    static void loopMainUntil(Callable<Boolean> condition) throws Exception {
        // No time limit, unlike waitFor: a call that never finishes keeps the run going.
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
