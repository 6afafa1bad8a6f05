/*
 * An EditText that turns off the platform caret and paints its own bar at the cursor instead. The
 * bar uses the current text color and is drawn in onDraw. Selection and focus changes call
 * invalidate() so the bar moves or disappears at once.
 */
package app.alvitro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.widget.EditText;

/** EditText that hides the platform caret and draws its own bar, at least 2dp wide. */
public class FixedCursorEditText extends EditText {
    /**
     * Kept in step with the text color in the constructor and in setTextColor.
     */
    private final Paint bar = new Paint();

    public FixedCursorEditText(Context context) {
        super(context);
        setCursorVisible(false);
        bar.setColor(getCurrentTextColor());
    }

    @Override public void setTextColor(int color) {
        super.setTextColor(color);
        bar.setColor(color);
    }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        invalidate();
    }

    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int start = getSelectionStart();
        // The caret is drawn only for a collapsed selection in a focused field.
        if (layout == null || !isFocused() || start < 0 || start != getSelectionEnd()) return;
        int line = layout.getLineForOffset(start);
        // Layout coordinates are relative to the text area, so the compound left padding and the
        // extended top padding move the bar into view coordinates.
        float x = layout.getPrimaryHorizontal(start) + getCompoundPaddingLeft();
        float top = layout.getLineTop(line) + getExtendedPaddingTop();
        float bottom = layout.getLineBottom(line) + getExtendedPaddingTop();
        // The width is 2dp with a floor of 2 pixels: density 0.75 gives 1.5, which is raised to
        // 2px, and density 3 gives 6px.
        float w = Math.max(2f, getResources().getDisplayMetrics().density * 2f);
        canvas.drawRect(x, top, x + w, bottom, bar);
    }
}
