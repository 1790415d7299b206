/*
 * Keeps the typed code in a StringBuilder, fed both by hardware key events and by a custom
 * InputConnection, so the soft keyboard and physical keys go through the same addDigits and
 * deleteDigit paths. Each change triggers a redraw and notifies a copy of the listener list. Focus
 * and touch post CodeInputTask jobs to the view's message queue, and so do setters that change the
 * look. Measuring and drawing give the same error string the same test, so the extra error line
 * takes space only when it is drawn.
 */
package ru.cyvezo.transport.utils.codeInputView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ru.cyvezo.transport.R;
import ui.codeinput.CodeInputListener;
import ui.codeinput.CodeInputTask;

/**
 * Entry of a 4-digit confirmation code: one underlined slot per digit, typed from the soft
 * keyboard. While an error is shown, the next key press clears the code and tells the listeners
 * to reset before it is taken.
 */
public class CodeInputView extends View {
    /**
     * Sets both the number of slots drawn and the largest number of digits code can hold.
     */
    public static final int CODE_LENGTH = 4;

    public interface EditorActionListener {
        boolean onEditorAction(int actionId);
    }

    /**
     * Always iterated over a copy, so a listener may add or remove listeners during its own
     * callback.
     */
    private final List<CodeInputListener> listeners = new ArrayList<>();
    private final StringBuilder code = new StringBuilder();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private EditorActionListener editorActionListener;
    private boolean editable = true;
    /**
     * Null means no error; a blank string is neither measured nor drawn, yet still counts in
     * resetIfError, so the next key still clears the code.
     */
    private String error;

    public CodeInputView(Context context) {
        this(context, null);
    }

    public CodeInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        textPaint.setTextSize(sp(28));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Opaque black; onDraw lowers only the alpha, to half while the view is not editable.
        textPaint.setColor(0xFF000000);
        underlinePaint.setStrokeWidth(dp(2));
        underlinePaint.setColor(ContextCompat.getColor(context, R.color.signupEditTextLineColor));
        errorPaint.setTextSize(sp(14));
        errorPaint.setTextAlign(Paint.Align.CENTER);
        errorPaint.setColor(ContextCompat.getColor(context, R.color.signupErrorTextColor));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public List<CodeInputListener> getListeners() {
        return listeners;
    }

    public String getCode() {
        return code.toString();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Posted rather than run at once, so the job runs later on the UI thread, after the
        // current call returns.
        post(new CodeInputTask(this, 0));
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
        // The height depends on whether an error line is shown, so the view must be measured
        // again.
        requestLayout();
        post(new CodeInputTask(this, 0));
    }

    public void setUnderlineColor(int color) {
        underlinePaint.setColor(color);
        post(new CodeInputTask(this, 0));
    }

    public void setOnEditorActionListener(EditorActionListener listener) {
        this.editorActionListener = listener;
    }

    public boolean performEditorAction(int actionId) {
        // False when no listener is set, so the Enter key and the keyboard's action then count as
        // unhandled.
        return editorActionListener != null && editorActionListener.onEditorAction(actionId);
    }

    /** Focused views take input and keep the keyboard up. */
    public boolean isActive() {
        return hasFocus();
    }

    public void onActive() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput is skipped when no input method service is available.
        if (imm != null) imm.showSoftInput(this, 0);
    }

    public void onInactive() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        post(new CodeInputTask(this, 1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus is taken only on finger-up; returning true for every action keeps the gesture, so
        // the up event arrives at all.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestFocus();
            post(new CodeInputTask(this, 1));
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // A shown error is cleared together with the code before new input is taken.
    private void resetIfError() {
        if (error == null) return;
        code.setLength(0);
        // Runs even while the view is not editable, because the editable check in addDigits and
        // deleteDigit comes after it.
        for (CodeInputListener listener : new ArrayList<>(listeners)) listener.onInputReset();
    }

    private void notifyCodeChanged() {
        invalidate();
        for (CodeInputListener listener : new ArrayList<>(listeners)) listener.onCodeChanged();
    }

    private void addDigits(CharSequence text) {
        resetIfError();
        if (!editable) return;
        boolean changed = false;
        // Stops at four digits and skips any other character: "12a345" typed into an empty code
        // gives "1234". Character.isDigit also accepts digits outside ASCII.
        for (int i = 0; i < text.length() && code.length() < CODE_LENGTH; i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                code.append(c);
                changed = true;
            }
        }
        // Listeners hear nothing when no digit was taken, for example at the limit or for letters.
        if (changed) notifyCodeChanged();
    }

    private void deleteDigit() {
        resetIfError();
        // Deleting from an empty code changes nothing and notifies no one.
        if (!editable || code.length() == 0) return;
        code.deleteCharAt(code.length() - 1);
        notifyCodeChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The key codes for 0 to 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 is 7, giving
            // '7'.
            addDigits(String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0)));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteDigit();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter is always consumed here rather than passed to super; the result only says
            // whether the listener handled it.
            return performEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Asks for a numeric keyboard without the full-screen extract editor in landscape.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // false: the connection is not a full editor, so the keyboard relies on these overrides
        // rather than an editable buffer.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                addDigits(text);
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Every character before the cursor removes one digit; afterLength is ignored
                // because digits are only ever added at the end.
                for (int i = 0; i < beforeLength; i++) deleteDigit();
                return true;
            }

            @Override
            public boolean performEditorAction(int actionCode) {
                return CodeInputView.this.performEditorAction(actionCode);
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One text row plus 12dp for the underline: at density 1 with 28sp text and no padding, 40
        // pixels, or 62 with an error (14 plus 8 more).
        float height = getPaddingTop() + textPaint.getTextSize() + dp(12) + getPaddingBottom();
        if (error != null && !error.trim().isEmpty()) height += errorPaint.getTextSize() + dp(8);
        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        // Four equal slots across the padded width: 400 pixels wide with no padding gives 100 per
        // slot, each underline running 8 to 92 within it at density 1.
        float slot = (getWidth() - left - getPaddingRight()) / CODE_LENGTH;
        float gap = dp(8);
        float baseline = getPaddingTop() + textPaint.getTextSize();
        float lineY = baseline + dp(8);
        textPaint.setAlpha(editable ? 255 : 128);
        for (int i = 0; i < CODE_LENGTH; i++) {
            float start = left + i * slot;
            if (i < code.length()) {
                String digit = String.valueOf(code.charAt(i));
                canvas.drawText(digit, start + slot / 2, baseline, textPaint);
            }
            canvas.drawLine(start + gap, lineY, start + slot - gap, lineY, underlinePaint);
        }
        if (error != null && !error.trim().isEmpty()) {
            // Centred across the whole width, with the baseline one error-text height plus 8dp
            // below the underlines, inside the space onMeasure added.
            canvas.drawText(error, getWidth() / 2f, lineY + dp(8) + errorPaint.getTextSize(), errorPaint);
        }
    }
}
