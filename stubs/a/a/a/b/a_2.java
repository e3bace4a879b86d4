package a.a.a.b;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the superuser shell of a rooted device. Commands are written to the su program,
 * which is "su" unless the system property "su" names another one.
 */
public class a_2 {
    /** True when su can be run and answers as root. */
    public static boolean a() {
        try {
            return run("id").contains("uid=0");
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Runs the command through su and waits for it to end. */
    public static void a(String command) {
        try {
            run(command);
        } catch (IOException | InterruptedException e) {
            // As on a device, a command that su can't run leaves nothing to report.
        }
    }

    private static String run(String command) throws IOException, InterruptedException {
        Process su = new ProcessBuilder(System.getProperty("su", "su"))
                .redirectErrorStream(true).start();
        try (OutputStream in = su.getOutputStream()) {
            in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(su.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        su.waitFor();
        return out;
    }
}
