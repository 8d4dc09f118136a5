package com.fentatec.retail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app's start: scripts/start.sh FILE runs this with -Dcalls=FILE. MainActivity comes up with
 * Bluetooth on and the printer stand-ins paired and in range; each line of FILE is one plugin call,
 * posted through Capacitor's bridge, and its reply is printed on one line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Path calls = Path.of(System.getProperty("calls"));
        AppHarness app = new AppHarness();
        for (String line : Files.readAllLines(calls, StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            System.out.println(app.call(line));
        }
        app.stop();
    }
}
