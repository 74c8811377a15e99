/*
 * A TextView that steps through a list of texts, one every interval milliseconds, and stops on the
 * last one. setTexts shows the first text and posts a MessageTask. Each task run advances the
 * index, shows the next text and posts a new task unless that text is the last. Any setText from
 * outside ends the rotation; the updatingText flag tells the view's own changes apart from those.
 */
package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvedex.core.CancelableTask;

public class DynamicTextView extends TextView {
    private CharSequence[] texts;
    private int interval;
    private int index;
    private MessageTask messageTask;
    /**
     * True only while setRotatingText runs, so the setText override skips its reset for rotation
     * steps.
     */
    private boolean updatingText = false;

    public DynamicTextView(Context context) {
        super(context);
    }

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void postShowMessage() {
        // Cancelling first keeps at most one live task; the new one runs after interval
        // milliseconds.
        stopMessageTask();
        this.messageTask = new MessageTask();
        postDelayed(this.messageTask, this.interval);
    }

    private void setRotatingText(CharSequence text) {
        this.updatingText = true;
        setText(text);
        this.updatingText = false;
    }

    private void stopMessageTask() {
        if (this.messageTask != null) {
            // Marks the task cancelled instead of removing it from the view's queue.
            this.messageTask.cancelled = true;
            this.messageTask = null;
        }
    }

    /**
     * The TextView setText overloads all end up in this one, so any text change from outside
     * clears texts and stops the pending step.
     */
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // an external text change stops the rotation
        if (!this.updatingText) {
            stopMessageTask();
            this.texts = null;
            this.index = 0;
        }
    }

    public void setTexts(int interval, int... resIds) {
        // Strings are resolved at call time; the other overload then stores this array and starts
        // the rotation.
        this.texts = new CharSequence[resIds.length];
        for (int i = 0; i < resIds.length; ++i)
            this.texts[i] = getContext().getResources().getString(resIds[i]);
        setTexts(interval, this.texts);
    }

    public void setTexts(int interval, CharSequence... texts) {
        this.texts = texts;
        this.interval = interval;
        this.index = 0;
        stopMessageTask();
        // An empty array keeps the current text and schedules nothing. A single text is shown with
        // no task posted.
        if (this.texts.length > 0) {
            setRotatingText(this.texts[0]);
            if (this.texts.length > 1)
                postShowMessage();
        }
    }

    final class MessageTask extends CancelableTask {
        private DynamicTextView owner;

        MessageTask() {
            this.owner = DynamicTextView.this;
        }

        protected final void runTask() {
            // Texts are null once an outside setText has stopped the rotation.
            if (this.owner.texts != null) {
                this.owner.index++;
                if (this.owner.index < this.owner.texts.length) {
                    this.owner.setRotatingText(this.owner.texts[this.owner.index]);
                    this.owner.updatingText = false;
                    // With three texts, the first run shows index 1 and posts again; the second
                    // shows index 2, the last, and posts nothing, so the view stays on it.
                    if (this.owner.index < this.owner.texts.length - 1) {
                        this.owner.postShowMessage();
                    }
                }
            }
        }
    }
}
