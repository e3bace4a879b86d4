package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the design library's FloatingActionButton, which can't be had whole here: a plain
 * button that the dashboard layout gives its round shape and its word.
 */
public class FloatingActionButton extends Button {
    /**
     * A Button in this stub; the design library's is an ImageButton, which has no text.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
