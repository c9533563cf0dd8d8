/*
 * Drives each SDK call against a local server process started once for the class, checking both
 * the listener callbacks and the lines the server prints. A daemon thread copies the server's
 * output into a shared queue; each test clears it, then waits up to five seconds for a matching
 * line. Pushes are written to the server's stdin. Every test uses the one instance from
 * getInstance, and reset is called only after the whole class.
 */
package com.calsalio.jni.open;

import com.calsalio.jni.open.bean.DevDataBean;
import com.calsalio.jni.open.bean.PacketData;
import com.calsalio.jni.open.bean.ServerAuthBean;
import com.calsalio.jni.open.bean.ServerBean;
import com.calsalio.jni.open.inter.OnDataListener;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Each job of the SDK through libcopen's stand-in, against the stand-in server (stubs/CloudServer.java).
 */
public class COpenSDKTest {
    private static final String HOST = "127.0.0.1";
    /**
     * Filled by the reader thread, cleared before each test and drained by expect, which throws
     * away lines that don't match.
     */
    private static final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();
    private static Process server;
    private static short port;
    private final COpenSDK sdk = COpenSDK.getInstance();

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs the server source with the current JVM; port argument 0 makes it take a free port,
        // which it prints as its first line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudServer.java", "0")
                .redirectErrorStream(true).start();
        // The first line is read here, before the reader thread starts, so the thread cannot take
        // the port line.
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // a port above 32767 is a negative short, which libcopen reads unsigned
        port = (short) Integer.parseInt(out.readLine().replace("listening on ", ""));
        Thread reader = new Thread(() -> out.lines().forEach(serverLines::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        COpenSDK.getInstance().reset();
        server.destroy();
    }

    @Before
    public void forgetServerLines() {
        // Otherwise lines left by an earlier test could satisfy this test's expect.
        serverLines.clear();
    }

    @Test
    public void connectsToTheServerAndNotToAClosedPort() throws Exception {
        assertTrue(sdk.clifeConn(HOST, port));
        expect("device connected.*");
        // Nothing listens on loopback port 1, so the connection is refused and clifeConn returns
        // false.
        assertFalse(sdk.clifeConn(HOST, (short) 1));
    }

    @Test
    public void authorizesOnlyAKeyedDevice() throws Exception {
        BlockingQueue<ServerBean> answers = new LinkedBlockingQueue<>();
        assertTrue(sdk.clifeConn(HOST, port));
        // The server's code comes later through the listener, hence the timed poll; device("KEY")
        // has a 16-hex-digit code and a non-empty key, so the server answers 01.
        assertTrue(sdk.clifeAuth(device("KEY"), answers::add));
        assertEquals(1, answers.poll(5, TimeUnit.SECONDS).getCode());
        assertTrue(sdk.isAuthed());
        // An empty key makes the server answer 00, and isAuthed turns false again.
        assertTrue(sdk.clifeAuth(device(""), answers::add));
        assertEquals(0, answers.poll(5, TimeUnit.SECONDS).getCode());
        assertFalse(sdk.isAuthed());
    }

    @Test
    public void oneKeyStartAuthorizesAndSyncsTheConfigWithTheBeansServer() throws Exception {
        DevDataBean bean = device("KEY");
        // With no server address in the bean, oneKeyStart returns false.
        assertFalse(sdk.oneKeyStart(bean, new Result()));
        ServerAuthBean serverAuth = new ServerAuthBean();
        serverAuth.setIp(HOST);
        serverAuth.setPort(port);
        bean.setServerAuthBean(serverAuth);
        Result result = new Result();
        assertTrue(sdk.oneKeyStart(bean, result));
        // oneKeyStart uploads the bean's config {1, 0} as command 260, which the server prints as
        // 0100; any frameId matches.
        expect("got 260 \\d+ 0100");
        assertEquals("ok", result.await());
        assertTrue(sdk.isAuthed());
    }

    @Test
    public void uploadsReachTheServerOnceAuthorized() throws Exception {
        assertTrue(sdk.clifeConn(HOST, port));
        Result early = new Result();
        // Before authorization the upload still returns a positive value, but the server acks with
        // 00, so the listener gets onFailed.
        assertTrue(sdk.uploadRun(new byte[]{1}, early) > 0);
        assertEquals("failed", early.await());
        // A null packet is turned down at once with -1.
        assertEquals(-1, sdk.upload(null, new Result()));

        authorize();
        Result config = new Result(), run = new Result(), warning = new Result(), custom = new Result();
        // Each kind maps to a command: config 260, run 261, warning 270, while the custom packet
        // keeps its own 300.
        sdk.uploadConfig(new byte[]{0x0a}, config);
        sdk.uploadRun(new byte[]{0x0b}, run);
        sdk.uploadWarm(new byte[]{0x0c}, warning);
        sdk.upload(new PacketData((short) 300, new byte[]{0x0d}), custom);
        expect("got 260 \\d+ 0a");
        expect("got 261 \\d+ 0b");
        expect("got 270 \\d+ 0c");
        expect("got 300 \\d+ 0d");
        for (Result result : List.of(config, run, warning, custom)) {
            assertEquals("ok", result.await());
        }
        // One listener used for two uploads gets two separate calls, one per ack.
        Result twice = new Result();
        sdk.uploadRun(new byte[]{0x0e}, twice);
        sdk.uploadRun(new byte[]{0x0f}, twice);
        assertEquals("ok", twice.await());
        assertEquals("ok", twice.await());
    }

    @Test
    public void uploadsHistoryAsFlagAndLengthPrefixedRecords() throws Exception {
        connectAndAuthorize();
        Result result = new Result();
        // History goes as command 3: the flag byte 01 once, then each record with a two-byte
        // big-endian length, so {1,2} gives 0002 0102 and {3} gives 0001 03.
        assertTrue(sdk.uploadHistory(List.of(new byte[]{1, 2}, new byte[]{3}), 1, result) > 0);
        expect("got 3 \\d+ 0100020102000103");
        assertEquals("ok", result.await());
    }

    @Test
    public void controlCommandIsAnsweredByTheCloudReceiver() throws Exception {
        connectAndAuthorize();
        // Command 260 counts as a control command: the reply is the receiver's packet (261, same
        // data), not the listener's 7.
        sdk.setOnServerDataListener(data -> (short) 7);
        sdk.setOnServerReceiver(command -> new PacketData((short) 261, command.getData()));
        // The server gives the push its own frameId and prints "reply" when the device answers
        // with that id.
        push("260 0102");
        expect("reply 261 \\d+ 0102");
    }

    @Test
    public void serverPushIsAnsweredByTheServerDataListener() throws Exception {
        connectAndAuthorize();
        // For push 300 with data 05 the listener's return becomes the reply command, 300 + 5 =
        // 305, sent with no data.
        sdk.setOnServerDataListener(data -> (short) (data.getCmd() + data.getData()[0]));
        push("300 05");
        expect("reply 305 \\d+\\s*");
    }

    @Test
    public void heartbeatSendsTheDeviceCode() throws Exception {
        connectAndAuthorize();
        sdk.setHeartBeat(1);
        // Command 2 carries the device code as ASCII: each character of 0000000A00020301 becomes
        // its byte, 0 as 30 and A as 41.
        expect("got 2 \\d+ 30303030303030413030303230333031");
        sdk.setHeartBeat(0);
    }

    @Test
    public void stopEndsTheConnection() throws Exception {
        connectAndAuthorize();
        sdk.stop();
        // After stop, isAuthed is false and an upload returns -1 at once, even with a null
        // listener.
        assertFalse(sdk.isAuthed());
        assertEquals(-1, sdk.uploadRun(new byte[]{1}, null));
    }

    @Test
    public void nativeCodeCallsJavaBack() throws Exception {
        sdk.testJni("testJni");
        Result result = new Result();
        // testJavaCallback returns true once the listener has run, and false when its onSucess
        // throws, as the second call shows.
        assertTrue(sdk.testJavaCallback(result));
        assertEquals("ok", result.await());
        assertFalse(sdk.testJavaCallback(new Result() {
            @Override
            public void onSucess(String data) {
                throw new IllegalStateException(data);
            }
        }));
    }

    /**
     * Builds a device with a 16-hex-digit code and config {1, 0} but no server address; the key
     * alone decides the server's answer.
     */
    private static DevDataBean device(String key) {
        DevDataBean bean = new DevDataBean();
        bean.setDeviceCode("0000000A00020301");
        bean.setDeviceKey(key);
        bean.setConfigData(new byte[]{1, 0});
        return bean;
    }

    private void connectAndAuthorize() throws InterruptedException {
        assertTrue(sdk.clifeConn(HOST, port));
        authorize();
    }

    /**
     * Needs an open connection; fails unless the server answers code 1 within five seconds.
     */
    private void authorize() throws InterruptedException {
        BlockingQueue<ServerBean> answers = new LinkedBlockingQueue<>();
        sdk.clifeAuth(device("KEY"), answers::add);
        assertEquals(1, answers.poll(5, TimeUnit.SECONDS).getCode());
    }

    /**
     * The server reads each stdin line as a push to the device that connected last; flushing keeps
     * the line from staying in the buffer.
     */
    private static void push(String line) throws IOException {
        server.getOutputStream().write((line + "\n").getBytes());
        server.getOutputStream().flush();
    }

    /**
     * Takes lines until one matches the whole regex, dropping the others; the five seconds cover
     * all lines together, and a spent deadline makes poll return null at once.
     */
    private static void expect(String regex) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        for (String line; (line = serverLines.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (line.matches(regex)) {
                return;
            }
        }
        fail("the server printed no line like " + regex);
    }

    /**
     * Queues each callback as ok or failed, ignoring its text; await takes the next entry or null
     * after five seconds, so one Result can serve several calls.
     */
    private static class Result implements OnDataListener {
        private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @Override
        public void onSucess(String data) {
            calls.add("ok");
        }

        @Override
        public void onFailed(String error) {
            calls.add("failed");
        }

        String await() throws InterruptedException {
            return calls.poll(5, TimeUnit.SECONDS);
        }
    }
}
