/*
 * Robolectric tests of the anti-addiction check that runs when the SDK logs a user in. Each test
 * queues heartbeat answers on a TestServer, calls login with one Results listener, and waits for
 * the n-th AntiOutcome. It then asserts on the result, the query parameters the server recorded,
 * and the dialogs Robolectric saw. Setup closes AntiGate, starts the SDK on a fresh activity and
 * turns on signing with a known secret, so heartbeat bodies must be signed to pass.
 */
package cn.m4399.operate.antiaddiction.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.AntiGate;
import cn.m4399.operate.AntiOutcome;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.TestServer;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.provider.OperateProvider;
import cn.m4399.operate.provider.Settings;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The Robolectric runner supplies activities, dialogs and a controllable main looper on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private static final String HEARTBEAT = "/online/heartbeat";
    private static final String REAL_NAME = "/online/realname";
    private static final String SECRET = "s3cret";
    /**
     * A success body with token t1, which later heartbeats must echo, and an interval of 10 that
     * the periodic test reaches by idling ten seconds.
     */
    private static final String OK = "{\"code\":200,\"message\":\"ok\",\"result\":{\"token\":\"t1\",\"interval\":10}}";
    /**
     * Shared by every login in a test, so results.await(n) waits for that test's n-th check.
     */
    private final TestSupport.Results<AntiOutcome> results = new TestSupport.Results<>();
    private TestServer server;
    private Activity activity;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        // Created before startSdk, so the api base property is already set when the SDK starts.
        this.server = new TestServer();
        // AntiGate.active is static and would otherwise carry over between tests; forcing it false
        // gives each test a closed gate.
        Field gate = AntiGate.class.getDeclaredField("active");
        gate.setAccessible(true);
        gate.set(null, false);
        this.activity = TestSupport.startSdk();
        this.settings = OperateProvider.getInstance().getSettings();
        // Comes after startSdk, which provides the Settings instance.
        this.settings.anti.signRequired = true;
        this.settings.anti.signSecret = SECRET;
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    private void answer(String json) {
        // Signs with SECRET, the secret the settings expect, so these answers verify.
        this.server.answer(HEARTBEAT, TestServer.signed(json, SECRET));
    }

    private void login() {
        OperateCenter.getInstance().login(new UserModel("1001", "Player", "access-1"), this.results);
    }

    private static void idleFor(int seconds) {
        // Moves the paused main looper's clock forward and runs whatever falls due, which fires
        // the SDK's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    @Test
    public void loginCheckAnswersTheGame() throws Exception {
        answer(OK);
        login();

        AlResult<AntiOutcome> result = this.results.await(1);
        assertTrue(result.success());
        assertEquals(200, result.code());
        Map<String, String> request = this.server.requests(HEARTBEAT).get(0);
        assertEquals(TestSupport.GAME_KEY, request.get("gid"));
        assertEquals("1001", request.get("uid"));
        assertEquals("access-1", request.get("access_token"));
        // The first heartbeat has no token from the server yet, so it sends an empty one.
        assertEquals("", request.get("token"));
    }

    @Test
    public void periodicHeartbeatShowsTheCountdownUntilItsTimeIsUp() throws Exception {
        answer(OK);
        // As the last queued answer this repeats for every later heartbeat: code 201 with a
        // 3-second countdown and an outcome of code 7 for the game.
        answer("{\"code\":201,\"message\":\"near\",\"result\":{\"token\":\"t1\",\"countdown\":{\"content\":\"Almost time\","
                + "\"dim_amount\":0.6,\"duration\":3},\"outcome\":{\"code\":7,\"message\":\"rest soon\"}}}");
        login();
        this.results.await(1);

        // Two five-second steps reach the interval of 10 from OK, so the second heartbeat fires,
        // reports 10 as its duration and echoes t1.
        idleFor(5);
        idleFor(5);
        AlResult<AntiOutcome> outcome = this.results.await(2);
        assertEquals(7, outcome.data().code);
        assertEquals("10", this.server.requests(HEARTBEAT).get(1).get("duration"));
        assertEquals("t1", this.server.requests(HEARTBEAT).get(1).get("token"));
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CountdownDialog);
        assertTrue(countdown.isShowing());
        assertEquals("Almost time", text(countdown, R.id.m4399_id_tv_message).toString());

        // Four seconds outlast the countdown's duration of 3, after which the dialog must have
        // closed.
        idleFor(4);
        assertFalse(countdown.isShowing());
    }

    @Test
    public void recreatedGameActivityStillChecksWhenItComesBack() throws Exception {
        answer(OK);
        login();
        this.results.await(1);
        // recreate replaces the activity under the same controller; the second login then runs
        // against the new instance.
        TestSupport.game.recreate();
        login();
        this.results.await(2);

        // Returning the recreated activity to the foreground must trigger a third heartbeat on top
        // of the two logins.
        TestSupport.game.pause().stop().start();
        assertTrue(this.results.await(3).success());
        assertEquals(3, this.server.requests(HEARTBEAT).size());
    }

    @Test
    public void missingOrWrongSignFailsTheCheckAndAsksForVerification() throws Exception {
        // The first answer has no sign at all; the second is signed with the wrong secret.
        this.server.answer(HEARTBEAT, OK).answer(HEARTBEAT, TestServer.signed(OK, "another secret"));
        login();
        AlResult<AntiOutcome> unsigned = this.results.await(1);
        login();
        AlResult<AntiOutcome> wrong = this.results.await(2);

        String failure = this.activity.getString(R.string.m4399_ope_anti_result_failure);
        // A raw array, because Java forbids creating a generic array of AlResult<AntiOutcome>.
        for (AlResult<AntiOutcome> result : new AlResult[]{unsigned, wrong}) {
            assertFalse(result.success());
            assertEquals(failure, result.message());
        }
        // A failed check leaves the real-name verification dialog showing, titled from
        // settings.auth.
        Dialog auth = ShadowDialog.getLatestDialog();
        assertTrue(auth.isShowing());
        assertEquals(this.settings.auth.title, text(auth, R.id.m4399_id_tv_title).toString());
    }

    @Test
    public void code401WarnsClearsTheUserAndQuits() throws Exception {
        // 401 with an empty result: the expected effects are a warning dialog, an invalidated user
        // and, on confirming, the activity finishing.
        answer("{\"code\":401,\"message\":\"bad token\",\"result\":{}}");
        login();
        this.results.await(1);

        String warning = this.activity.getString(R.string.m4399_ope_anti_params_error);
        Dialog shown = null;
        // Several dialogs may have been shown, so this looks up the showing one with the
        // params-error text; the last match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && warning.equals(text(dialog, R.id.m4399_id_tv_message).toString())) {
                shown = dialog;
            }
        }
        assertFalse(OperateProvider.getInstance().getUser().isValid());
        click(shown, R.id.m4399_id_tv_positive);
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void code402ClearsTheToken() throws Exception {
        answer(OK);
        // This answer repeats, so both the second and third checks get 402.
        answer("{\"code\":402,\"message\":\"token expired\",\"result\":{}}");
        login();
        this.results.await(1);
        login();
        this.results.await(2);
        login();
        this.results.await(3);

        List<Map<String, String>> requests = this.server.requests(HEARTBEAT);
        // Request 2 echoes t1 from the first answer; request 3 sends an empty token because the
        // 402 discarded it.
        assertEquals("t1", requests.get(1).get("token"));
        assertEquals("", requests.get(2).get("token"));
    }

    @Test
    public void code202ShowsItsPopupsOnceThenTheBlockingOneQuits() throws Exception {
        // A non-blocking 202 carrying a popup and a secondary popup. It is queued twice so the
        // second and third checks both receive it.
        String popups = "{\"code\":202,\"message\":\"late\",\"result\":{\"token\":\"t1\",\"detail\":\"Played 3 hours\","
                + "\"popup\":{\"title\":\"Rest\",\"content\":\"Take a break\",\"blocking\":false},"
                + "\"secondary_popup\":{\"title\":\"Today\",\"content\":\"Online time\",\"blocking\":false}}}";
        answer(OK);
        answer(popups);
        answer(popups);
        answer("{\"code\":202,\"message\":\"over\",\"result\":{\"token\":\"t1\","
                + "\"popup\":{\"title\":\"Stop\",\"content\":\"No more play today\",\"blocking\":true}}}");
        login();
        this.results.await(1);
        int before = ShadowDialog.getShownDialogs().size();
        login();
        this.results.await(2);
        // The first 202 adds exactly two dialogs; the identical second one adds none, so the same
        // popups never show twice.
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());
        login();
        this.results.await(3);
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size());

        // The blocking 202 must end as the only dialog still showing. It cannot be cancelled, and
        // its positive button finishes the activity.
        login();
        this.results.await(4);
        Dialog blocking = ShadowDialog.getLatestDialog();
        assertTrue(blocking.isShowing());
        assertEquals("No more play today", text(blocking, R.id.m4399_id_tv_message).toString());
        assertFalse(shadowOf(blocking).isCancelable());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertEquals(dialog == blocking, dialog.isShowing());
        }
        click(blocking, R.id.m4399_id_tv_positive);
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void authDialogRetriesOnceTheUserIsVerified() throws Exception {
        // The first heartbeat gets a 500 with a non-JSON body and fails; the retry gets a signed
        // OK. Real-name answers unverified twice, then verified.
        this.server.answer(HEARTBEAT, 500, "busy").answer(HEARTBEAT, TestServer.signed(OK, SECRET));
        String unverified = "{\"code\":200,\"result\":{\"verified\":false}}";
        this.server.answer(REAL_NAME, unverified).answer(REAL_NAME, unverified)
                .answer(REAL_NAME, "{\"code\":200,\"result\":{\"verified\":true}}");
        login();
        assertFalse(this.results.await(1).success());
        final Dialog auth = ShadowDialog.getLatestDialog();
        // After the failure the SDK queries real-name once and sends a stats event; both reach the
        // server on its threads, so the test polls for them.
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return server.requests(REAL_NAME).size() == 1 && server.requests("/stats/event").size() == 1;
            }
        });
        assertEquals("fcm.error.login", this.server.requests("/stats/event").get(0).get("event"));

        // This click gets the second unverified answer, so no new heartbeat may follow.
        click(auth, R.id.m4399_id_tv_positive);
        TestSupport.await(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return server.requests(REAL_NAME).size() == 2;
            }
        });
        // Gives any stray heartbeat time to reach the server and lets the main looper handle it
        // before the count.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, this.server.requests(HEARTBEAT).size());

        // This click gets the verified answer, so the heartbeat is retried, now receives the
        // signed OK, and the check succeeds.
        click(auth, R.id.m4399_id_tv_positive);
        assertTrue(this.results.await(2).success());
        // One more second of looper time lets the dialog close.
        idleFor(1);
        assertFalse(auth.isShowing());
    }

    @Test
    public void offlineHeartbeatIsRetriedThenFails() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connectivity report says offline; the local server still receives each attempt,
        // so the test can count them.
        shadowOf(cm).setActiveNetworkInfo(null);
        answer(OK);
        login();

        // Moves the clock a second per pass so the retry delays elapse.
        TestSupport.awaitAdvancing(new TestSupport.Condition() {
            @Override
            public boolean met() {
                return results.all.size() == 1;
            }
        });
        assertEquals(this.activity.getString(R.string.m4399_ope_request_error), this.results.all.get(0).message());
        // One first attempt plus retryTimes retries.
        assertEquals(1 + this.settings.anti.retryTimes, this.server.requests(HEARTBEAT).size());
    }

    @Test
    public void checkWithoutResultPassesOnlyThroughTheOpenGate() throws Exception {
        // Code 500 and no result object; with the gate closed, the check fails with that code.
        answer("{\"code\":500,\"message\":\"busy\"}");
        login();
        AlResult<AntiOutcome> closed = this.results.await(1);
        assertFalse(closed.success());
        assertEquals(500, closed.code());
        assertFalse(AntiGate.isActive());

        // With auth disabled the same answer passes with code 200 and opens AntiGate.
        this.settings.auth.enabled = false;
        login();
        AlResult<AntiOutcome> open = this.results.await(2);
        assertTrue(open.success());
        assertEquals(200, open.code());
        assertTrue(AntiGate.isActive());
    }
}
