/*
 * Handles file inputs in WebView pages by asking the user once for consent, then launching a
 * system content picker from the hosting fragment and handing the picked URI back to the page.
 * onShowFileChooser keeps the page's callback in uploadMessageArray. A preference flag records
 * that the user agreed, so the confirm dialog appears only until consent is given. openFileChooser
 * builds the picker intent from the page's accept types, and the host fragment must pass its
 * result into onActivityResult, which delivers the URI array or null and then clears the callback.
 */
package cn.m4399.operate.support.component.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.persist.SdkPreference;

public class FileChooseWebChromeClient extends AlWebView.BaseWebChromeClient {
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending page callback: set in onShowFileChooser and reset to null once it has been answered,
     * so a non-null value means the page is still waiting.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Request code used when starting the picker; onActivityResult ignores results carrying any
     * other code.
     */
    private final static int REQUEST_SELECT_FILE = 100;
    private final static int FILE_CHOOSER_RESULT_CODE = 2;
    private final HtmlFragment htmlFragment;
    /**
     * Preference key for the consent flag; it is read with a default of false, so the dialog shows
     * until the user taps agree.
     */
    public static final String KEY_FILE_CHOOSER_SHOW_GRANT = "KEY_FILE_CHOOSER_SHOW_GRANT";

    public FileChooseWebChromeClient(final HtmlFragment base, final AlWebView target) {
        super(target);
        htmlFragment = base;
    }


    // 自定义Spannable， msg是文本内容， color是颜色码， sp是textsize
    private static SpannableStringBuilder createSpannable(String msg, String color, float sp) {
        // Both spans cover the whole text; Color.parseColor throws IllegalArgumentException if the
        // colour string is not a valid colour code.
        SpannableStringBuilder spannableString = new SpannableStringBuilder(msg);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Size is relative to a 12 sp baseline: sp 12 gives a factor of 1.0, and sp 10 gives about
        // 0.83.
        spannableString.setSpan(new RelativeSizeSpan(sp / 12), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void openFileChooser(final FileChooserParams fileChooserParams) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        String[] acceptTypesList = new String[]{
                "image/jpeg",
                "image/png",
                "image/jpg"
        };
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // With no accept types at all the picker defaults to images, keeping the image MIME list.
        if (acceptTypes.length > 0) {
            for (String acceptType : acceptTypes) {
                if (acceptType.contains("image") || acceptType.contains("jpeg") || acceptType.contains("jpg") || acceptType.contains("png")) {
                    i.setType("image/*");
                } else if (acceptType.contains("video") || acceptType.contains("3gpp") || acceptType.contains("avi")
                        || acceptType.contains("mpeg")
                        || acceptType.contains("quicktime")
                        || acceptType.contains("msvideo") || acceptType.contains("matroska")) {
                    acceptTypesList = new String[]{
                            "video/mp4",
                            "video/3gpp",
                            "video/avi",
                            "video/mpeg",
                            "video/quicktime",
                            "video/x-msvideo",
                            "video/x-matroska"
                    };
                    i.setType("video/*");
                } else {
                    acceptTypesList = new String[]{
                            "video/mp4",
                            "video/3gpp",
                            "video/avi",
                            "video/mpeg",
                            "video/quicktime",
                            "video/x-msvideo",
                            "video/x-matroska"
                    };
                    i.setType("*/*");
                }
            }
        } else {
            i.setType("image/*");
        }
        // EXTRA_MIME_TYPES narrows what the picker offers beyond the single type set above.
        i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypesList);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(i, "");
        try {
            // Started from the fragment, so the result arrives in the fragment's onActivityResult,
            // which has to forward it to this class.
            htmlFragment.startActivityForResult(chooser, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent: the page is answered with null so it is not left
            // waiting, and a failure toast is shown.
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
            ActivityExt.toast(Res.string("m4399_webview_show_file_chooser_failed"));
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     final FileChooserParams fileChooserParams) {
        // A request still pending from an earlier call is answered with null before the new
        // callback replaces it, so the earlier one is not dropped unanswered.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;
        // Consent has not been stored yet, so a confirm dialog comes before the picker.
        if (!SdkPreference.get(KEY_FILE_CHOOSER_SHOW_GRANT, false)) {
            SpannableStringBuilder style = new SpannableStringBuilder();
            // The main line uses sp 12 (scale 1.0) and the note below uses sp 10 (scale about
            // 0.83), each in its own colour.
            style.append(createSpannable(Res.getString(Res.string("m4399_webview_file_choose_need_permission")), "#DE000000", 12));
            style.append(createSpannable(Res.getString(Res.string("m4399_webview_file_choose_only_photo")), "#999999", 10));
            new ConfirmDialog(htmlFragment.getActivity(), new AbsDialog.Builder()
                    .title(Res.string("m4399_webview_file_choose_permission_apply"))
                    .positiveButton(
                            Res.string("m4399_webview_file_choose_agree"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Consent is saved before opening the picker, so later
                                    // requests go straight to the picker.
                                    SdkPreference.set(KEY_FILE_CHOOSER_SHOW_GRANT, true);
                                    openFileChooser(fileChooserParams);
                                    dialog.dismiss();
                                }
                            })
                    .negativeButton(
                            Res.string("m4399_webview_file_choose_no_agree"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining answers the page with null, ending its pending
                                    // file request.
                                    uploadMessageArray.onReceiveValue(null);
                                    uploadMessageArray = null;
                                    dialog.dismiss();
                                }
                            }), style).show();
        } else {
            openFileChooser(fileChooserParams);
        }
        // Returning true tells WebView that this client will invoke filePathCallback itself.
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only the request started by openFileChooser is handled here.
        if (requestCode == REQUEST_SELECT_FILE) {
            // No pending callback, for example one already answered, so there is nothing to
            // deliver.
            if (uploadMessageArray == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();
                ContentResolver cr = AlContext.appContext().getContentResolver();
                // A URI whose MIME type the content resolver cannot report is rejected by
                // answering with null instead of passing it to the page.
                String type = cr.getType(uri);
                if (type != null) {
                    // parseResult turns the result intent into the Uri[] form that WebView
                    // expects.
                    uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                } else {
                    uploadMessageArray.onReceiveValue(null);
                }
            } else {
                uploadMessageArray.onReceiveValue(null);
            }
            uploadMessageArray = null;
        }
        uploadMessageArray = null;
    }

}
