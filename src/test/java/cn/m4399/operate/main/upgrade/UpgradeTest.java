/*
 * Checks the game-upgrade flow against a local TestServer: the version check that reports "already
 * latest" to the game, and the APK download with its progress reports and failure code. Each test
 * gets a fresh server and a started SDK, and the server is stopped afterwards. The upgrade calls
 * answer on another thread, so every test waits with TestSupport.await until a callback has been
 * recorded before it asserts. Progress records every callback in lists, and its await ends at the
 * first onFinished.
 */
package cn.m4399.operate.main.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.TestServer;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.UpgradeProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The same number is advertised as the APK's size and used as the served body's length, so the
     * written file and the final progress report can both be compared with it.
     */
    private static final int APK_SIZE = 40000;
    private TestServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        this.server = new TestServer();
        this.activity = TestSupport.startSdk();
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    /**
     * Builds the upgrade info the download uses from JSON, with its url pointing at the given path
     * on this test's server; changing the path decides which answer, or a 404, the download gets.
     */
    private GameUpgradeInfo info(String path) throws Exception {
        return new GameUpgradeInfo(new JSONObject().put("version_code", 7).put("version_name", "1.7.0")
                .put("message", "New levels").put("dateline", 1765843200000L).put("size", APK_SIZE)
                .put("url", this.server.url(path)).put("patch_size", 0).put("compel", false));
    }

    @Test
    public void checkUpgradeTellsTheGameItIsLatest() throws Exception {
        // The canned check answer carries code 10501 and a message; the test expects that message
        // to reach onLatest once.
        this.server.answer("/upgrade/check", "{\"code\":10501,\"message\":\"Already the newest version\"}");
        final List<String> latest = new ArrayList<>();
        OperateCenter.getInstance().checkUpgrade(this.activity, new UpgradeManager.Listener() {
            @Override
            public void onLatest(String message) {
                latest.add(message);
            }
        });

        // checkUpgrade returns before the answer arrives, so the test waits for exactly one
        // onLatest call rather than asserting at once.
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return latest.size() == 1;
            }
        });
        assertEquals("Already the newest version", latest.get(0));
        // The test expects the check request to carry the SDK's game key and a version_code of "0"
        // for the test app.
        Map<String, String> request = this.server.requests("/upgrade/check").get(0);
        assertEquals(TestSupport.GAME_KEY, request.get("game_key"));
        assertEquals("0", request.get("version_code"));
    }

    @Test
    public void downloadWritesTheApkWithItsProgress() throws Exception {
        // 40000 ASCII 'a' characters, so the expected file is 40000 bytes long.
        char[] apk = new char[APK_SIZE];
        Arrays.fill(apk, 'a');
        this.server.answer("/upgrade/apk", new String(apk));
        GameUpgradeInfo info = info("/upgrade/apk");
        Progress progress = new Progress();

        // Runs asynchronously; progress.await blocks until onFinished has been called.
        UpgradeManager.download(info, progress);

        progress.await();
        // A finish code of 0 is what the test expects for a successful download.
        assertEquals(Integer.valueOf(0), progress.codes.get(0));
        assertEquals(APK_SIZE, info.apkFile().length());
        assertTrue(info.havePreparedFile());
        // Both numbers of the last progress report must equal APK_SIZE, and more than one report
        // means progress arrived in steps rather than once at the end.
        long[] last = progress.values.get(progress.values.size() - 1);
        assertEquals(APK_SIZE, last[0]);
        assertEquals(APK_SIZE, last[1]);
        assertTrue(progress.values.size() > 1);
    }

    @Test
    public void failedDownloadAnswersItsCode() throws Exception {
        // No answer is registered for this path, so the server replies 404; the test expects that
        // code as the finish code, the SDK's download-failed text as the message, and no prepared
        // file left.
        GameUpgradeInfo info = info("/upgrade/missing.apk");
        Progress progress = new Progress();

        UpgradeManager.download(info, progress);

        progress.await();
        assertEquals(Integer.valueOf(404), progress.codes.get(0));
        assertEquals(this.activity.getString(R.string.m4399_ope_upd_download_failed), progress.messages.get(0));
        assertFalse(info.havePreparedFile());
    }

    /**
     * Collects every progress and finish callback in order; the lists are read only after await
     * returns.
     */
    private static class Progress extends UpgradeProgress<Void> {
        final List<long[]> values = new ArrayList<>();
        final List<Integer> codes = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void onProgress(long... values) {
            this.values.add(values);
        }

        @Override
        public void onFinished(int code, String msg, Void result) {
            this.codes.add(code);
            this.messages.add(msg);
        }

        /**
         * Ends once onFinished has been called at least once, whether the download succeeded or
         * failed.
         */
        void await() throws Exception {
            TestSupport.await(new TestSupport.Condition() {
                @Override
                public boolean met() {
                    return !codes.isEmpty();
                }
            });
        }
    }
}
