package com.alvario.ezlib.component;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

/** The app's text field: an edit box whose text watchers are added through addTextWatcher. */
public class TEzEditText extends AppCompatEditText {

    public TEzEditText(Context context) {
        super(context);
    }

    public TEzEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The edit box itself. */
    public EditText getEditText() {
        return this;
    }

    public void addTextWatcher(TextWatcher watcher) {
        if (watcher != null) addTextChangedListener(watcher);
    }
}
