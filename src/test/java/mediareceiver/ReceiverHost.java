package mediareceiver;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV the stand-in receiver runs on (not a test: spawn() starts it in a process of its own for
 * ReceiverTest and StartApp). Robolectric plays the TV's Android: its model is the receiver's name,
 * its WhisperLink platform listens on loopback and its main looper keeps real time. It hosts the
 * receiver, which tells the phone, prints "ready", then takes the TV remote's keys on stdin
 * ("pause", "play"); the end of stdin shuts it down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReceiverHost {

    @Test
    public void host() throws Exception {
        ShadowBuild.setModel(System.getProperty("receiver.name"));
        StandInReceiver receiver = new StandInReceiver();
        if (!receiver.start(RuntimeEnvironment.getApplication(), System.getProperty("receiver.phone"), 60000)) {
            throw new AssertionError("the phone did not answer");
        }
        System.out.println("ready");
        BlockingQueue<String> keys = new LinkedBlockingQueue<>();
        Thread remote = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) keys.add(line);
            } catch (Exception e) {
                // stdin gone: as its end
            }
            keys.add("");
        });
        remote.setDaemon(true);
        remote.start();
        for (String key; !"".equals(key = keys.poll(100, TimeUnit.MILLISECONDS)); ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if ("pause".equals(key)) receiver.pause();
            if ("play".equals(key)) receiver.play();
        }
        receiver.shutDown();
        System.out.println("stopped");
    }

    /** Starts the receiver named name, to be found by the phone at host:port, and waits until it is ready. */
    public static Process spawn(String name, String phoneAddress) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process tv = new ProcessBuilder(Arrays.asList(java, "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Dwhisperlink.inet.host=127.0.0.1",
                "-Dstubtv.duration=" + System.getProperty("stubtv.duration", "60000"),
                "-Dreceiver.name=" + name, "-Dreceiver.phone=" + phoneAddress,
                JUnitCore.class.getName(), ReceiverHost.class.getName())).redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        Thread out = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(tv.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[receiver] " + line);
                    if (line.endsWith("ready")) ready.countDown();
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        out.setDaemon(true);
        out.start();
        if (!ready.await(180, TimeUnit.SECONDS)) {
            tv.destroy();
            throw new AssertionError("the receiver did not start");
        }
        return tv;
    }
}
