/*
 * Hooks a CyclicBufferAppender onto logback's root logger so that each test can read what
 * SecureParkApplication logs. One test loads the app's logback.xml and points the SYSLOG-TLS
 * appender at a UDP socket the test binds. It installs a recording default handler and creates the
 * application, then checks the datagram, the last logged message, and that logging happened before
 * the earlier handler ran. The other test checks the message format with and without a logged-in
 * user.
 */
package com.sytatec.android.sierrasecureenforce;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.CyclicBufferAppender;

import com.papertrailapp.logback.Syslog4jAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.productivity.java.syslog4j.impl.net.udp.UDPNetSyslogConfig;
import org.slf4j.LoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J28 crash logging through logback's root logger, and the message it logs. */
public class CrashLoggingTest extends AppTestBase {
    /**
     * The cast holds because logback-classic is the slf4j binding here; this same context is
     * configured and reset below.
     */
    private final LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
    private final CyclicBufferAppender<ILoggingEvent> events = new CyclicBufferAppender<>();

    @Before
    public void listenToTheRootLogger() {
        // A logback appender records nothing until it is started.
        events.start();
        logback.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(events);
    }

    @After
    public void resetLogback() {
        // reset drops every appender, including this buffer and those from logback.xml, so each
        // test starts from an empty configuration.
        logback.reset();
    }

    /**
     * Notes the buffer length, logs, drives the main looper until a new event appears, and returns
     * the text of the first new event.
     */
    private String logged(Throwable throwable) {
        int before = events.getLength();
        SecureParkApplication.LogError(throwable);
        waitFor(() -> events.getLength() > before);
        return events.get(before).getFormattedMessage();
    }

    @Test
    public void uncaughtExceptionGoesToTheSyslogAppenderThenToThePreviousHandler() throws Exception {
        logIn("officer1", "patrol123").finish();
        // On a device logback-android reads assets/logback.xml from the APK; here the test does that part.
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(logback);
        configurator.doConfigure(app.getAssets().open("logback.xml"));
        Logger root = logback.getLogger(Logger.ROOT_LOGGER_NAME);
        // The test is the syslog server.
        DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // If no datagram arrives, receive throws after 20 seconds instead of blocking the test.
        syslog.setSoTimeout(20000);
        ((UDPNetSyslogConfig) ((Syslog4jAppender<?>) root.getAppender("SYSLOG-TLS")).getSyslogConfig()).setPort(syslog.getLocalPort());

        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<String> loggedWhenHandedOn = new ArrayList<>();
        // Records each exception it is handed and the newest logged message at that moment, so the
        // test can prove the log came first.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handedOn.add(e);
            loggedWhenHandedOn.add(events.getLength() == 0 ? null : events.get(events.getLength() - 1).getFormattedMessage());
        });
        try {
            // Creating the application puts its own handler in front of the recording one; the
            // next line calls whichever handler is then the default.
            new SecureParkApplication(); // as the system creates it at the start of the process
            Throwable crash = new RuntimeException("wrapped", new IllegalStateException("no lot"));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);

            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            syslog.receive(packet);
            String sent = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // Version, user e-mail, the innermost cause as class and message, then that cause's
            // first stack frame, joined by " | ".
            String message = "v9.1.42 | alex.martin@sierra-parking.example | java.lang.IllegalStateException: no lot | "
                    + crash.getCause().getStackTrace()[0];
            assertTrue(sent, sent.contains("SecurePark") && sent.contains(message));
            assertEquals(message, events.get(events.getLength() - 1).getFormattedMessage());
            // On a device the previous handler ends the process, so the log has gone out before it runs.
            assertEquals(List.of(message), loggedWhenHandedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
            syslog.close();
        }
    }

    @Test
    public void messageNamesTheUserWhenThereIsOneAndTheInnermostCause() {
        Exception noFrames = new Exception("offline");
        noFrames.setStackTrace(new StackTraceElement[0]);
        assertEquals("v9.1.42 | java.lang.Exception: offline", logged(noFrames));
        // With no throwable, only the version and the separator remain.
        assertEquals("v9.1.42 | ", logged(null));

        logIn("officer1", "patrol123").finish();
        // A blank e-mail makes the message name the login user instead.
        SecureParkApplication.getLoginItem().setEmail("");
        // The innermost of the three nested throwables is noFrames, so "offline" is reported and
        // no stack frame follows it.
        assertEquals("v9.1.42 | officer1 | java.lang.Exception: offline",
                logged(new RuntimeException(new Exception("x", noFrames))));
    }
}
