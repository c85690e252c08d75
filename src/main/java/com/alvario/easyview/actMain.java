package com.alvario.easyview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import app.reader.settings.MenuTab;
import app.reader.settings.MessageCode;

/**
 * The launcher: the main screen with the file-browser tabs. Other parts reach it through its
 * statics and post WM_* messages to its handler.
 */
public class actMain extends BaseActivity {
    public static final String EXTRA_OPEN_PATH = "open_path";
    private static final int[] TAB_TITLES = { R.string.tab_file, R.string.tab_favor, R.string.tab_history,
            R.string.tab_bookmark, R.string.tab_find, R.string.tab_config };

    public static int activeCount = 0;
    public static int instanceCount = 0;
    public static long startTime = 0;

    private TabLayout tabLayout;
    private ViewPager2 pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.setup(this);
        instanceCount++;
        startTime = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        rootHandler = handler;
        setContentView(R.layout.act_main);
        tabLayout = findViewById(R.id.main_tabs);
        pager = findViewById(R.id.main_pager);
        for (MenuTab tab : MenuTab.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(TAB_TITLES[tab.getIndex()]));
        }
        String path = getIntent().getStringExtra(EXTRA_OPEN_PATH);
        if (path != null) postOpen(path);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeCount++;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activeCount > 0) activeCount--;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instanceCount > 0) instanceCount--;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String path = intent.getStringExtra(EXTRA_OPEN_PATH);
        if (path != null) postOpen(path);
    }

    private void postOpen(String path) {
        handler.sendMessage(handler.obtainMessage(MessageCode.WM_FILE_OPEN_REQ.getCode(), path));
    }

    private boolean handleMessage(Message msg) {
        switch (MessageCode.fromCode(msg.what)) {
            case WM_FILE_OPEN_REQ:
                openFile((String) msg.obj);
                return true;
            case WM_APP_EXIT:
                finish();
                return true;
            default:
                return false;
        }
    }

    /** Opens a file the way a tap on it in the file list does. */
    void openFile(String path) {
        if (path == null || !new File(path).exists()) {
            Toast.makeText(this, getString(R.string.msg_file_not_found, path), Toast.LENGTH_LONG).show();
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public static void sendMessage(actMain main, MessageCode code) {
        main.handler.sendEmptyMessage(code.getCode());
    }

    public static void postDelayedMessage(actMain main, MessageCode code, int delayMillis) {
        main.handler.sendEmptyMessageDelayed(code.getCode(), delayMillis);
    }

    public static void refresh(actMain main) {
    }
}
