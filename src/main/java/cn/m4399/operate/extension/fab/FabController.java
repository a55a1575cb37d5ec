package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.support.Res;

/**
 * The SDK's floating button over the game. Touches that fall on it drag it.
 */
public class FabController {
    public enum ShowSource {
        ANTI
    }

    private final Activity activity;
    private ImageView fab;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public FabController(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the button on top of the game, for the given source.
     */
    public void attach(ShowSource source) {
        if (this.fab == null) {
            this.fab = new ImageView(this.activity);
            this.fab.setImageResource(Res.drawable("m4399_ope_fab"));
            ViewGroup content = this.activity.findViewById(android.R.id.content);
            content.addView(this.fab, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        }
        this.fab.bringToFront();
    }

    /**
     * Takes a touch given to another window; one that starts on the button drags it.
     *
     * @return the touch was the button's
     */
    public boolean dispatchTouch(MotionEvent ev) {
        if (this.fab == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int[] location = new int[2];
                this.fab.getLocationOnScreen(location);
                this.dragging = ev.getRawX() >= location[0] && ev.getRawX() < location[0] + this.fab.getWidth()
                        && ev.getRawY() >= location[1] && ev.getRawY() < location[1] + this.fab.getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragging) {
                    this.fab.setX(this.fab.getX() + ev.getRawX() - this.lastX);
                    this.fab.setY(this.fab.getY() + ev.getRawY() - this.lastY);
                }
                break;
            default:
                boolean was = this.dragging;
                this.dragging = false;
                return was;
        }
        this.lastX = ev.getRawX();
        this.lastY = ev.getRawY();
        return this.dragging;
    }
}
