/*
 * Base for the SDK's dialogs: a Builder collects the title, button texts and listeners,
 * cancelability, width and layout, and onCreate() applies them in a fixed order. It sets the
 * content view, sizes the window, writes the title, then calls the subclass's initViews() and
 * finally setupButtons(). The layout must contain the title and button views and stubs that these
 * methods look up by name. Button containers are ViewStubs, inflated only for buttons that have
 * text, and the divider between them only when both exist.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * The SDK's dialogs: the builder's layout with a title, then initViews() and setupButtons().
 * Buttons are ViewStubs that are inflated only when a button has a text.
 */
public abstract class AbsDialog extends Dialog {
    private final Builder builder;

    public AbsDialog(Activity activity, Builder builder) {
        super(activity);
        this.builder = builder;
        setOwnerActivity(activity);
        // Cancelability comes from the builder, which defaults to true.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(this.builder.layout);
        // A width of 0 means none was set, and the layout's own width stands.
        if (this.builder.width != 0) {
            // The dimension resource is converted to pixels; the height wraps the content.
            getWindow().setLayout(getContext().getResources().getDimensionPixelSize(this.builder.width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (this.builder.title != null) {
            setTitle(this.builder.title);
        }
        // initViews() runs after setContentView so subclasses can find their views, and before
        // setupButtons().
        initViews();
        setupButtons();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's title TextView instead of the window title, so it works only
        // once the content view is set.
        setViewText(Res.id("m4399_id_tv_title"), title);
    }

    protected abstract void initViews();

    protected void setupButtons() {
        if (this.builder.positiveText != null) {
            setupButton("m4399_id_stub_positive_container", "m4399_id_tv_positive",
                    this.builder.positiveText, this.builder.positiveListener, BUTTON_POSITIVE);
        }
        if (this.builder.negativeText != null) {
            setupButton("m4399_id_stub_negative_container", "m4399_id_tv_negative",
                    this.builder.negativeText, this.builder.negativeListener, BUTTON_NEGATIVE);
            // The vertical divider appears only when both a positive and a negative button are
            // shown.
            if (this.builder.positiveText != null) {
                showStub(Res.id("m4399_id_stub_vertical_divider"));
            }
        }
    }

    /**
     * A button without a listener closes the dialog.
     */
    private void setupButton(String stub, String id, CharSequence text,
                             final DialogInterface.OnClickListener listener, final int which) {
        // Inflating the stub adds the button container, so the button's TextView can be found by
        // id only after this step.
        showStub(Res.id(stub));
        TextView button = findViewById(Res.id(id));
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a click dismisses the dialog; with one, the dialog stays open
                // unless the listener closes it.
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onClick(AbsDialog.this, which);
                }
            }
        });
    }

    /**
     * After inflation the stub is replaced, so a later call finds no ViewStub and does nothing.
     */
    protected void showStub(int stubId) {
        View stub = findViewById(stubId);
        if (stub instanceof ViewStub) {
            ((ViewStub) stub).inflate();
        }
    }

    protected void setViewVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    protected void setViewText(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setViewTextRes(int id, int resId) {
        ((TextView) findViewById(id)).setText(resId);
    }

    public static class Builder {
        private CharSequence title;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = true;
        private int width;
        /**
         * Stays 0 unless set; each subclass shown sets its own layout.
         */
        private int layout;

        public Builder title(int resId) {
            return title(Res.getString(resId));
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder positiveButton(int resId, DialogInterface.OnClickListener listener) {
            return positiveButton(Res.getString(resId), listener);
        }

        public Builder positiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder negativeButton(int resId, DialogInterface.OnClickListener listener) {
            return negativeButton(Res.getString(resId), listener);
        }

        public Builder negativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * @param dimenRes the dialog's width as a dimension resource
         */
        public Builder width(int dimenRes) {
            this.width = dimenRes;
            return this;
        }

        public Builder layout(int layoutRes) {
            this.layout = layoutRes;
            return this;
        }
    }
}
