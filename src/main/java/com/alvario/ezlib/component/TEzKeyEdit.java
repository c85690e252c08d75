package com.alvario.ezlib.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field that takes a key press instead of text: each key goes to the listener first, which
 * consumes it by returning true.
 */
public class TEzKeyEdit extends AppCompatEditText {

    public abstract static class KeyListener {
        public boolean onKeyInput(int keyCode, KeyEvent event) {
            return false;
        }
    }

    private KeyListener listener;

    public TEzKeyEdit(Context context) {
        super(context);
    }

    public TEzKeyEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnListener(KeyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null && listener.onKeyInput(keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }
}
