/*
 * Dialog showing a message under the title, with the builder's buttons.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.Res;

/**
 * A title, a message and the builder's buttons.
 */
public class ConfirmDialog extends AbsDialog {
    private final CharSequence message;

    public ConfirmDialog(Activity activity, Builder builder, CharSequence message) {
        // Overwrites the builder's layout with the confirm layout, so a layout set by the caller
        // is ignored and the builder is changed.
        super(activity, builder.layout(Res.layout("m4399_support_dialog_confirm")));
        this.message = message;
    }

    public ConfirmDialog(Activity activity, Builder builder, int message) {
        // Resolves the message resource to text before construction.
        this(activity, builder, Res.getString(message));
    }

    @Override
    protected void initViews() {
        setViewText(Res.id("m4399_id_tv_message"), this.message);
    }
}
