package com.alvario.easyview;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the program's activities: the message handler each one creates on the main looper, and
 * the one its views report to.
 */
public class BaseActivity extends AppCompatActivity {
    protected Handler handler;
    protected Handler rootHandler;
}
