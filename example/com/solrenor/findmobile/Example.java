/*
 * Runs one simulated phone under Robolectric and drives it from standard input. A daemon thread
 * reads lines into a queue, and the test thread takes them one at a time. Between lines the test
 * thread keeps running Host's looper for 50 ms, so the app keeps ticking while no input arrives.
 * The first word of a line picks a device or user action on Host. Any other word is taken as a
 * plugin method, with the rest of the line as its JSON. Results and failures are printed as lines
 * on standard output.
 */
package com.solrenor.findmobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: one phone running FindMobile, driven line by line from standard input.
 * A line is "<method> <json>" for the plugin, or one of the device and user lines:
 * grant|deny <permission...>, fix <lat> <lon> [acc], battery <percent> [plugged],
 * link <url>, wait <seconds>, hold [seconds], tap <notification id> [action], screen <file.png>, quit.
 * Start it with a link as its intent's data with -Dlink=URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    @Test public void phone() throws Exception {
        String link = System.getProperty("link", "");
        Intent start = new Intent(Intent.ACTION_MAIN);
        if (!link.isEmpty()) start = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Host host = new Host(start, System.out);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading needs its own thread because readLine blocks, and the test thread must keep
        // running the looper meanwhile.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (java.io.IOException ignored) { }
            // End of input or a read error queues "quit", so the loop ends rather than polling
            // forever.
            lines.add("quit");
        }, "stdin");
        // As a daemon, a thread still blocked in readLine does not keep the JVM alive after quit.
        reader.setDaemon(true);
        reader.start();
        host.print("ready");
        while (true) {
            host.run(50);
            // A zero wait never blocks: an empty queue gives null, and the loop goes round to run
            // the looper again.
            String line = lines.poll(0, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty() || line.startsWith("#")) continue;
            // Only the command word is split off, so the rest stays whole for JSON, a URL or a
            // file name: "fix 52.1 4.3" gives w = {"fix", "52.1 4.3"} and a = {"52.1", "4.3"}.
            String[] w = line.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "grant": case "deny":
                        // A bare name gets the platform prefix: ACCESS_FINE_LOCATION becomes
                        // android.permission.ACCESS_FINE_LOCATION, while a name with a dot is used
                        // as given.
                        for (int i = 0; i < a.length; i++)
                            if (!a[i].contains(".")) a[i] = "android.permission." + a[i];
                        host.permit(w[0].equals("grant"), a);
                        break;
                    case "fix": host.fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                            a.length > 2 ? Float.parseFloat(a[2]) : 10f); break;
                    // Any second word, whatever it says, counts as plugged in.
                    case "battery": host.battery(Integer.parseInt(a[0]), a.length > 1); break;
                    case "link": host.link(rest); break;
                    // Seconds may be fractional: "wait 1.5" runs the looper for 1500 ms.
                    case "wait": host.run((long) (Double.parseDouble(a[0]) * 1000)); break;
                    case "hold": host.hold(a.length > 0 ? (long) (Double.parseDouble(a[0]) * 1000) : 2100); break;
                    case "screen": host.screen(rest); break;
                    case "tap": host.tap(Integer.parseInt(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : -1); break;
                    default:
                        // A permission request leaves the call open; its end is printed when it comes.
                        String method = w[0];
                        Consumer<Object> ended = r -> host.print(method
                                + (r instanceof Host.Failed ? " !! " + ((Host.Failed) r).getMessage() : " -> " + r));
                        // Null means the call is waiting on a permission request; a later grant or
                        // deny line answers it, and `ended` then prints the result.
                        JSONObject end = host.call(method, rest, ended);
                        if (end != null) ended.accept(end);
                }
            } catch (Host.Failed | PendingIntent.CanceledException e) {
                host.print(w[0] + " !! " + e.getMessage());
            } catch (RuntimeException e) {
                // A missing argument or a bad number throws here, and is printed so that one bad
                // line does not end the session.
                host.print(w[0] + " !! " + e);
            }
        }
    }
}
