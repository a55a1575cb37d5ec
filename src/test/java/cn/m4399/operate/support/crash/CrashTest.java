/*
 * Covers crash handling in two parts. The test expects the SDK's default handler to write a .crash
 * file of key=value lines only for throwables whose stack frame is in cn.m4399.operate, then to
 * pass every throwable to the handler that was default before it. CrashUploadTask, in turn, should
 * post each .crash file to an HTTPS server and delete only those answered with 200. setUp installs
 * a recording handler before starting the SDK, and tearDown restores the JVM's own handler. The
 * upload test runs a local HttpsServer with a keytool-made certificate and swaps the default HTTPS
 * socket factory so the connection trusts it.
 */
package cn.m4399.operate.support.crash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import cn.m4399.operate.TestSupport;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrashTest {
    /**
     * Throwables that reached the handler the SDK found as default, in arrival order.
     */
    private final List<Throwable> passedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        // Saved before anything else replaces the default handler, so tearDown can restore it.
        this.original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before startSdk so that this recorder is the handler the SDK finds as the previous
        // default and passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        TestSupport.startSdk();
        // A logged-in user, so the crash file can carry user_id and user_name lines.
        OperateProvider.getInstance().setUser(new UserModel("1001", "Player", "access-1"));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(this.original);
    }

    private File crashDir() {
        return new File(AlContext.options().mainDir(), "crash");
    }

    private void crash(Throwable e, String frameClass) {
        // One fixed frame decides whether the crash counts as the SDK's and gives a known line to
        // find in the file.
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(frameClass, "play", "Game.java", 12)});
        // Calls the current default handler directly instead of throwing, so the test thread keeps
        // running and can assert afterwards.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    @Test
    public void sdkCrashIsWrittenThenPassedOn() throws Exception {
        IllegalStateException e = new IllegalStateException("boom");
        crash(e, "cn.m4399.operate.Game");

        assertEquals(1, this.passedOn.size());
        assertSame(e, this.passedOn.get(0));
        File[] files = crashDir().listFiles();
        assertEquals(1, files.length);
        // The file name is digits plus .crash, and those digits must also appear as error_time.
        assertTrue(files[0].getName().matches("\\d+\\.crash"));
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.contains("app_game_key=" + TestSupport.GAME_KEY));
        assertTrue(lines.contains("user_id=1001"));
        assertTrue(lines.contains("user_name=Player"));
        assertTrue(lines.contains("sdk_version=" + OperateProvider.getSdkVersion()));
        assertTrue(lines.contains("error_time=" + files[0].getName().replace(".crash", "")));
        assertTrue(lines.contains("error_msg=java.lang.IllegalStateException: boom"));
        // The stack is expected in the "\tat class.method(file:line)" form that printStackTrace
        // uses.
        assertTrue(lines.contains("\tat cn.m4399.operate.Game.play(Game.java:12)"));
    }

    @Test
    public void foreignCrashIsOnlyPassedOn() {
        RuntimeException e = new RuntimeException("game bug");
        crash(e, "com.example.game.Level");

        assertSame(e, this.passedOn.get(0));
        // Expects an existing but empty directory: list() returns null for a missing directory,
        // which would fail this comparison.
        String[] none = crashDir().list();
        assertArrayEquals(new String[0], none);
    }

    @Test
    public void uploadDeletesTheFilesAnswered200AndKeepsTheOthers() throws Exception {
        File dir = crashDir();
        // Two .crash files and one other file; the server answers 500 to the body containing
        // "refused" and 200 otherwise, so only "1.crash" should be deleted and "notes.txt" should
        // never be sent.
        final File sent = write(new File(dir, "1.crash"), "error_msg=sent");
        File refused = write(new File(dir, "2.crash"), "error_msg=refused");
        File other = write(new File(dir, "notes.txt"), "not a crash");
        final List<String> bodies = new ArrayList<>();
        SSLContext ssl = testSsl();
        // Port 0 lets the system choose a free port, read back below for the URL.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String body = read(exchange.getRequestBody());
                    bodies.add(body);
                    // A length of -1 sends the status with no response body.
                    exchange.sendResponseHeaders(body.contains("refused") ? 500 : 200, -1);
                    exchange.close();
                } catch (Exception e) {
                    // HttpHandler.handle can't throw checked exceptions other than IOException, so
                    // they are wrapped.
                    throw new IllegalStateException(e);
                }
            }
        });
        server.start();
        // The default factory is saved and replaced so HttpsURLConnection trusts the test
        // certificate; the finally block restores it even if the wait fails.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            // Runs on the thread pool, off the test thread, with the crash directory and the
            // report URL as its two arguments.
            new CrashUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir.getPath(),
                    "https://127.0.0.1:" + server.getAddress().getPort() + "/report");
            TestSupport.await(new TestSupport.Condition() {
                @Override
                public boolean met() {
                    // Waiting for both bodies alone could race with the deletion of "1.crash", so
                    // the condition also waits for the file to be gone. Exactly two bodies means
                    // only the .crash files were posted.
                    return bodies.size() == 2 && !sent.exists();
                }
            });
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            server.stop(0);
        }
        assertTrue(bodies.contains("error_msg=sent"));
        assertTrue(refused.exists());
        assertTrue(other.exists());
        assertFalse(sent.exists());
    }

    private static File write(File file, String content) throws Exception {
        // Creates the crash directory if the SDK has not made it yet.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int size;
        // Reads until read returns -1, then decodes the whole body as UTF-8.
        while ((size = in.read(buffer)) != -1) {
            out.write(buffer, 0, size);
        }
        return out.toString("UTF-8");
    }

    /**
     * A certificate for 127.0.0.1 made by keytool, trusted by this test's connections only.
     */
    private static SSLContext testSsl() throws Exception {
        // Only the unique temporary path is kept; the empty file is deleted so keytool writes the
        // keystore there itself.
        File store = File.createTempFile("crash-test", ".p12");
        store.delete();
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit means no keystore was made, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        keys.load(in, password);
        in.close();
        // The keys are already loaded into memory, so the file is no longer needed.
        store.delete();
        // The same self-signed entry serves as the server's key and as the client's trust anchor,
        // so each side of the handshake accepts the other.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }
}
