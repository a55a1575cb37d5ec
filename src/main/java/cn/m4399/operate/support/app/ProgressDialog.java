/*
 * Non-cancelable dialog showing a spinning circle and a text.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.progress.CircleProgressController;

/**
 * A spinning circle and a text. The text is set whatever a subclass does in initViews().
 */
public class ProgressDialog extends AbsDialog {
    private final String content;

    public ProgressDialog(Activity activity, String content) {
        // Back and outside taps cannot close it; the code that opened it must dismiss it.
        super(activity, new Builder().cancelable(false).layout(Res.layout("m4399_support_dialog_progress")));
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate(), which already ran initViews(), so this text replaces
        // anything a subclass wrote there.
        setViewText(Res.id("m4399_id_tv_message"), this.content);
    }

    @Override
    protected void initViews() {
        // Starts the circle animation on the layout's progress view.
        CircleProgressController.apply(findViewById(Res.id("m4399_id_iv_cpb")));
    }
}
