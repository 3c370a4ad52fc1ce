package com.calmebex.mobileadapter.dataprovider;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

/*
 * The host's part in a run of the app (left out of the test run; see README):
 * creates Service (autostart), runs each line "name {json args}" of -Dcommands through its "provider2" binder
 * and prints the results, keeps it up -DkeepUp seconds for TCP clients, then destroys it.
 * -Dmode=restore then opens MainActivity, types -Dday and picks -Dmonth (1-12), taps the button and prints
 * the status and log.
 */
public class HostRunner extends AppTest {
    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        if (commands != null)
            for (String line : Files.readAllLines(Paths.get(commands))) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                String[] cmd = line.trim().split("\\s+", 2);
                System.out.println("> " + cmd[0] + "\n" + runRaw(cmd[0], cmd.length > 1 ? cmd[1] : "{}").stringValueNoCheck());
            }
        Thread.sleep(Integer.getInteger("keepUp", 0) * 1000L);
        controller.destroy();

        if ("restore".equals(System.getProperty("mode"))) {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = activity.get();
            ((EditText) a.findViewById(R.id.day)).setText(System.getProperty("day", "2"));
            ((Spinner) a.findViewById(R.id.month)).setSelection(Integer.getInteger("month", 3) - 1);
            a.findViewById(R.id.button).performClick();
            TextView status = a.findViewById(R.id.status);
            waitFor(() -> status.getText().length() > 0);
            System.out.println("Status: " + status.getText() + "\n" + ((TextView) a.findViewById(R.id.log)).getText());
            activity.destroy();
        }
    }
}
