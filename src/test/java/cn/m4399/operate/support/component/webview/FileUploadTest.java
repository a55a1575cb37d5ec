/*
 * Drives FileChooseWebChromeClient, as installed on HtmlFragment's WebView, through a page's file
 * request: a consent dialog unless consent is stored in SdkPreference, then the system chooser,
 * then the picked Uri or null handed back to the page's ValueCallback. setUp registers a content
 * provider under the authority "picker" that types only .png paths, and hosts the fragment. The
 * helpers pageAsks, consent and picker stand for the page, the dialog and the chooser, and are
 * called in that order. Each request's result lands in answers at the index pageAsks returns.
 */
package cn.m4399.operate.support.component.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.R;
import cn.m4399.operate.TestSupport;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileUploadTest.ShadowFileChooserParams.class)
public class FileUploadTest {
    /**
     * PHOTO's path ends in .png so the provider types it image/png; UNKNOWN has no extension and
     * gets a null type.
     */
    private static final Uri PHOTO = Uri.parse("content://picker/photo.png");
    private static final Uri UNKNOWN = Uri.parse("content://picker/unknown");
    private Activity activity;
    private WebView webView;
    private FileChooseWebChromeClient client;

    /**
     * The page's answers, one list per request.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        this.activity = TestSupport.startSdk();
        ShadowContentResolver.registerProviderInternal("picker", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                // Example: "/photo.png" gives "image/png", "/unknown" gives null.
                return uri.getPath().endsWith(".png") ? "image/png" : null;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        HtmlFragment fragment = HtmlFragment.newInstance("https://page.example/upload.html");
        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        this.activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        this.webView = (WebView) fragment.getView();
        // The cast assumes the fragment installed a FileChooseWebChromeClient; any other client
        // makes setUp fail here.
        this.client = (FileChooseWebChromeClient) shadowOf(this.webView).getWebChromeClient();
    }

    /**
     * The page's file input asks for a file; returns the index of its answer.
     */
    private int pageAsks() {
        // The index is taken before the placeholder is added, so it names this request's slot. "no
        // answer" marks a callback that has not run yet, which the tests tell apart from a null
        // answer.
        final int index = this.answers.size();
        this.answers.add("no answer");
        // onShowFileChooser must return true, meaning the client took the request and will call
        // the callback.
        assertTrue(this.client.onShowFileChooser(this.webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.set(index, value);
            }
        }, new Params()));
        // Runs the work posted to the main looper, so the dialog or chooser exists before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return index;
    }

    private void picker(int resultCode, Uri picked) {
        // Takes the next activity started for a result, which must be a chooser, and answers it. A
        // null Uri sends a null data Intent, as a cancelled picker does.
        Intent chooser = shadowOf(this.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(this.activity).receiveResult(chooser, resultCode, picked == null ? null : new Intent().setData(picked));
    }

    /**
     * The newest dialog must be showing and carry the permission-apply title, so a test cannot
     * pass on some other dialog.
     */
    private Dialog consent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(this.activity.getString(R.string.m4399_webview_file_choose_permission_apply),
                ((TextView) dialog.findViewById(R.id.m4399_id_tv_title)).getText().toString());
        return dialog;
    }

    @Test
    public void pickedImageReachesThePageAfterConsent() {
        // Consent is accepted, the chooser returns PHOTO, and the page must receive exactly that
        // Uri; accepting also stores consent as true.
        int request = pageAsks();
        consent().findViewById(R.id.m4399_id_tv_positive).performClick();
        picker(Activity.RESULT_OK, PHOTO);

        assertArrayEquals(new Uri[]{PHOTO}, (Uri[]) this.answers.get(request));
        assertTrue(SdkPreference.get(FileChooseWebChromeClient.KEY_FILE_CHOOSER_SHOW_GRANT, false));
    }

    @Test
    public void declinedAndReplacedRequestsAnswerNull() {
        // Declining answers the request with null at once, without opening a chooser.
        int declined = pageAsks();
        consent().findViewById(R.id.m4399_id_tv_negative).performClick();
        assertNull(this.answers.get(declined));

        // A new request while a consent dialog is open answers the earlier one with null and
        // leaves the newest pending, and the dialog stays on screen for it.
        int replaced = pageAsks();
        Dialog second = consent();
        int latest = pageAsks();
        assertNull(this.answers.get(replaced));
        assertEquals("no answer", this.answers.get(latest));
        assertTrue(second.isShowing());
    }

    @Test
    public void storedConsentGoesStraightToThePickerWhereNoTypeOrCancelAnswersNull() {
        // With consent already stored no dialog opens, which the unchanged latest dialog shows.
        SdkPreference.set(FileChooseWebChromeClient.KEY_FILE_CHOOSER_SHOW_GRANT, true);
        Dialog before = ShadowDialog.getLatestDialog();

        int typeless = pageAsks();
        // The picked Uri has no type from the provider, and the test expects the page to get null
        // instead of it.
        picker(Activity.RESULT_OK, UNKNOWN);
        int cancelled = pageAsks();
        // A cancelled chooser with no data also answers null.
        picker(Activity.RESULT_CANCELED, null);

        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(this.answers.get(typeless));
        assertNull(this.answers.get(cancelled));
    }

    @Test
    public void noPickerAppToastsAndAnswersNull() {
        // With activity checking on, starting an Intent that no activity handles fails, as on a
        // device with no picker app; the test expects a toast and a null answer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SdkPreference.set(FileChooseWebChromeClient.KEY_FILE_CHOOSER_SHOW_GRANT, true);

        int request = pageAsks();

        assertNull(this.answers.get(request));
        assertEquals(this.activity.getString(R.string.m4399_webview_show_file_chooser_failed),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fixed parameters for a single-file image request.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }

    /**
     * Parsing the picker's answer is the device's WebView's work; Robolectric has none, so this
     * answers the picked Uri as it does.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent intent) {
            return new Uri[]{intent.getData()};
        }
    }
}
