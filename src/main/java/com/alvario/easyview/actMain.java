package com.alvario.easyview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

import app.browser.BookmarkPage;
import app.browser.FavorFragment;
import app.browser.FileBrowserBase;
import app.browser.FileTab;
import app.browser.HistoryTab;
import app.browser.TabPagerAdapter;
import app.config.AppUtils;
import app.config.ConnectionProfile;
import app.config.IntentLauncher;
import app.config.PermissionLauncher;
import app.config.Protocol;
import app.files.FileRecord;
import app.files.FileType;
import app.ftp.FtpBrowser;
import app.reader.settings.MenuId;
import app.reader.settings.MenuTab;
import app.viewer.AppController;
import app.viewer.FileBrowser;
import app.viewer.MessageDispatcher;
import app.viewer.PassCodeManager;
import app.viewer.RatingPrompt;
import app.viewer.SyncManager;
import app.viewer.TabRefreshHelper;
import app.viewer.ThemeUtils;
import app.reader.settings.MessageCode;
import com.alvario.easyview.dialog.ConnectionEditDialog;
import com.alvario.easyview.dialog.ItemListDialog2;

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
    private TabPagerAdapter adapter;
    private IntentLauncher launcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.setup(this);
        AppController.initApp(this);
        MyApp.appController.initSettings(this);
        MyApp.controller.registerActivity(this);
        instanceCount++;
        startTime = System.currentTimeMillis();
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        rootHandler = handler;
        // the colour scheme chosen in the settings, before the views take their colours
        ThemeUtils.applySavedTheme(this);
        setContentView(R.layout.act_main);
        tabLayout = findViewById(R.id.main_tabs);
        pager = findViewById(R.id.main_pager);
        // the list buttons: the catalogue list and the network menu
        findViewById(R.id.main_button_opds).setOnClickListener(v -> new ItemListDialog2(this, new ItemListDialog2.ItemListCallback() { }).show());
        findViewById(R.id.main_button_network).setOnClickListener(this::showNetworkMenu);
        showListButtons();
        for (MenuTab tab : MenuTab.values()) {
            tabLayout.addTab(tabLayout.newTab().setText(TAB_TITLES[tab.getIndex()]));
        }
        MyApp.app.permissionLauncher = new PermissionLauncher(this);
        MyApp.app.setMainHandler(handler);
        launcher = MyApp.controller.createLauncher(this);
        setupPages();
        // the start page chosen in the settings (find and config are screens, not pages)
        MenuTab start = MyApp.controller.getStartupType();
        if (start.getIndex() < adapter.getItemCount()) pager.setCurrentItem(start.getIndex(), false);
        PassCodeManager.startCheck(this, handler, launcher, pager);
        String path = getIntent().getStringExtra(EXTRA_OPEN_PATH);
        if (path != null) postOpen(path);
    }

    /**
     * The file, favorite, history and bookmark pages sit in the pager at their tabs' indexes; the
     * find and config tabs open their own screens.
     */
    private void setupPages() {
        FileBrowserBase.HostCallbacks host = new FileBrowserBase.HostCallbacks() {
            @Override
            public Handler getHandler() {
                return handler;
            }

            @Override
            public IntentLauncher getSelectionInfo() {
                return launcher;
            }

            @Override
            public AppCompatActivity getActivity() {
                return actMain.this;
            }
        };
        ArrayList pages = new ArrayList();
        pages.add(new FileTab(host, true, MyApp.prefs.loadTabState(MenuTab.MENU_TAB_FILE),
                MyApp.prefs.getRecyclerViewForTab(MenuTab.MENU_TAB_FILE)));
        pages.add(new FavorFragment(host, true, MyApp.prefs.loadTabState(MenuTab.MENU_TAB_FAVOR),
                MyApp.prefs.getRecyclerViewForTab(MenuTab.MENU_TAB_FAVOR)));
        pages.add(new HistoryTab(host, true, MyApp.prefs.loadTabState(MenuTab.MENU_TAB_HISTORY),
                MyApp.prefs.getRecyclerViewForTab(MenuTab.MENU_TAB_HISTORY)));
        pages.add(new BookmarkPage(host, true, MyApp.prefs.loadTabState(MenuTab.MENU_TAB_BOOKMARK),
                MyApp.prefs.getRecyclerViewForTab(MenuTab.MENU_TAB_BOOKMARK)));
        adapter = new TabPagerAdapter(this, pages, host);
        adapter.setPager(pager);
        TabRefreshHelper.setTabManager(adapter);
        MyApp.prefs.menuTab = MenuTab.MENU_TAB_FILE;
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                adapter.setSelectedIndex(position);
                MyApp.prefs.menuTab = MenuTab.fromIndex(position);
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null && !tab.isSelected()) tab.select();
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(MenuTab.fromIndex(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectTab(MenuTab.fromIndex(tab.getPosition()));
            }
        });
    }

    /** A page tab shows its page; the find and config tabs start their screens (the shown page's tab stays selected). */
    void selectTab(MenuTab tab) {
        if (tab == MenuTab.MENU_TAB_FIND) {
            startActivity(new Intent(this, actMainFind.class));
        } else if (tab == MenuTab.MENU_TAB_CONFIG) {
            startActivity(new Intent(this, actOption.class));
        } else if (pager.getCurrentItem() != tab.getIndex()) {
            pager.setCurrentItem(tab.getIndex(), false);
        }
        if (tab == MenuTab.MENU_TAB_FIND || tab == MenuTab.MENU_TAB_CONFIG) tabLayout.getTabAt(pager.getCurrentItem()).select();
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
        app.config.ContextUtils.release(this);
    }

    /**
     * Back first goes to the tab's parent folder (FileBrowserBase.exitFileList says whether it did);
     * leaving the main screen asks for a rating when RatingPrompt says one is due, then closes.
     */
    @Override
    public void onBackPressed() {
        FileBrowserBase page = adapter != null ? adapter.findPage(adapter.getCurrentIndex()) : null;
        if (page != null && page.exitFileList()) return;
        RatingPrompt.showRatingPrompt(this, this::finish);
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
                // the file tab posts the path as the object, the other screens as a file message (AppUtils.buildFileMessage)
                openFile(msg.obj instanceof String ? (String) msg.obj : msg.getData().getString("file"));
                return true;
            case MSG_FILE_OPEN_DOWN_OK:
            case MSG_FILE_OPEN_STREAM_DOWN_OK:
                // the file list sends the file as "file_dest", a viewer's file message (AppUtils.buildFileMessage) as "file"
                startViewer(msg.getData().getString("file_dest", msg.getData().getString("file")));
                return true;
            case MSG_FILE_OPEN_DOWN_ERROR:
            case MSG_FILE_OPEN_DOWN_PERM_ERROR:
                Toast.makeText(this, R.string.text_invaild_file, Toast.LENGTH_LONG).show();
                return true;
            // a remote folder's backend could not connect (wrong login, no server): the program's message
            case MSG_CONNECT_ERROR:
                return MessageDispatcher.dispatchMessageCode(this, msg, MessageCode.MSG_CONNECT_ERROR);
            // the file list options closed: their list buttons show or hide, then every page takes its layout
            case WM_FILELIST_OPTION_OK:
                showListButtons();
                return adapter != null && adapter.dispatchMessage(msg);
            case WM_APP_EXIT:
            case WM_PASS_CHECK_ERROR:
                finish();
                return true;
            case WM_PASS_CHECK_OK:
                pager.setVisibility(android.view.View.VISIBLE);
                return true;
            // the image viewer found a text where it looked for pictures (an archive of texts): the text reader opens the record
            case WM_FILE_OPEN_REQ_TEXT:
                startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, actViewText.class).putExtra(EXTRA_OPEN_PATH, msg.getData().getString("file")));
                return true;
            // an archive being opened wants its password (FileOpener closed the viewer for it)
            case WM_FILE_OPEN_ZIP_PASS_REQ:
                askArchivePassword(msg.getData().getString("file"));
                return true;
            // a colour scheme was picked (ThemeUtils.recreateActivity) or the settings closed after one (applyPendingOptions)
            case WM_RECREATE_REQ:
            case WM_OPTION_CHANGE_THEME_ONLY:
                recreate();
                return true;
            // a viewer's sync upload (reading position and settings): the file's record goes up with the
            // records read since, as the file list's sync upload sends it (FindPanel, MENU_ID_FILE_SYNC_UPLOAD)
            case WM_SYNC_UPLOAD:
            case WM_SYNC_UPLOAD_ONE_FILE:
            case WM_SYNC_UPLOAD_AFTER_CLOSE:
                SyncManager.upload(this, SyncManager.collectRecent(this, msg.getData().getString("file")),
                        msg.what == MessageCode.WM_SYNC_UPLOAD_ONE_FILE.getCode());
                return true;
            // a page-turn remote's keys (BluetoothState posts them here) go to the reader in front
            case WM_VIEW_PAGE_NEXT:
            case WM_VIEW_PAGE_PREV:
            case WM_BRIGHT_UP:
            case WM_BRIGHT_DOWN:
            case WM_BRIGHT_SYSTEM:
                Handler viewer = app.config.ActivityTracker.isViewingText() ? MyApp.app.getTextHandler() : app.config.ActivityTracker.isViewingImage() ? MyApp.app.getImageHandler() : null;
                return viewer != null && viewer.sendMessage(Message.obtain(msg));
            default:
                return adapter != null && adapter.dispatchMessage(msg);
        }
    }

    /**
     * Opens a file the way a tap on it in the file list does: a file that can be read is reported
     * ready to this screen's handler with the extras the file list's open listener sends
     * (FileBrowserBase.createFileOpenListener), and the handler starts its viewer.
     */
    void openFile(String path) {
        if (path == null || !new File(path).isFile() || !new File(path).canRead()) {
            // the program's message for a missing file, as the file list gives it (FileBrowserBase)
            MessageDispatcher.showSystemResource(this, R.string.message_file_not_found);
            return;
        }
        Bundle extras = new Bundle();
        extras.putInt("file_count_all", 1);
        extras.putInt("file_count", 1);
        extras.putString("file_name", path);
        extras.putString("file_dest", path);
        Message msg = handler.obtainMessage(MessageCode.MSG_FILE_OPEN_DOWN_OK.getCode());
        msg.setData(extras);
        handler.sendMessage(msg);
    }

    /** Text and books open in the text reader; images, archives and PDF in the image viewer (the kinds CacheManager.openEntry tells apart). */
    static String viewerFor(String path) {
        FileRecord record = FileRecord.parse(path);
        return FileType.isDocument(record != null ? record.getFirstSegment() : path) ? "com.alvario.easyview.actViewText" : "com.alvario.easyview.actViewImage";
    }

    /**
     * Starts the viewer for a file that is ready. The viewer reads the file from the intent's data
     * (FileBrowser.openPath).
     */
    void startViewer(String path) {
        if (path == null) return;
        String viewer = viewerFor(path);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
        intent.setClassName(this, viewer);
        startActivity(intent);
    }

    /** The list buttons the file list options show (File.List.Button.OPDS and File.List.Button.Network). */
    private void showListButtons() {
        AppUtils.toggleGone(findViewById(R.id.main_button_opds), MyApp.app.isOpdsButtonEnabled());
        AppUtils.toggleGone(findViewById(R.id.main_button_network), MyApp.app.isNetworkButtonShown());
    }

    /**
     * The network button's menu: the saved connections (a tap lists one in the file tab), then
     * adding an FTP server and finding the servers on the network.
     */
    void showNetworkMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        List<ConnectionProfile> saved = MyApp.controller.getConnectionProfiles();
        for (int i = 0; i < saved.size(); i++) popup.getMenu().add(0, i, i, saved.get(i).getName());
        popup.getMenu().add(1, MenuId.MENU_ID_DEVICE_ADD_FTP.getId(), saved.size(), R.string.menu_device_add_ftp);
        popup.getMenu().add(1, MenuId.MENU_ID_DEVICE_ADD_ONEDRIVE.getId(), saved.size() + 1, R.string.menu_device_add_onedrive);
        popup.getMenu().add(1, MenuId.MENU_ID_DEVICE_FIND_NETWORK.getId(), saved.size() + 2, R.string.menu_device_find_network);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getGroupId() == 0) {
                openConnection(saved.get(item.getItemId()));
            } else if (item.getItemId() == MenuId.MENU_ID_DEVICE_ADD_FTP.getId()) {
                selectItem(this, Protocol.FTP, "");
            } else if (item.getItemId() == MenuId.MENU_ID_DEVICE_ADD_ONEDRIVE.getId()) {
                // a drive is added by signing in: the sign-in saves its entry (OneDriveService.saveAccountInfo)
                ConnectionProfile drive = new ConnectionProfile();
                drive.setProtocol(Protocol.ONEDRIVE);
                openConnection(drive);
            } else {
                FtpBrowser.browse(this, Protocol.FTP, new ChoiceListener(this, Protocol.FTP));
            }
            return true;
        });
        popup.show();
    }

    /** The saved connection opens as the connection list's tap opens it, and the file tab lists its folder. */
    private void openConnection(ConnectionProfile profile) {
        FileBrowser.initCache(this);
        FileBrowser.getCache().openProfile(this, profile);
        selectTab(MenuTab.MENU_TAB_FILE);
        FileBrowserBase page = adapter.findPage(MenuTab.MENU_TAB_FILE.getIndex());
        if (page != null) page.goToFolder(AppUtils.joinPath(profile.getProfileId(), profile.getRemoteDir()));
    }

    /** A server to add (one found on the network, or none yet): the connection form opens with its address, and saving adds it. */
    static void selectItem(actMain main, Protocol protocol, String host) {
        ConnectionProfile profile = new ConnectionProfile();
        profile.setProtocol(protocol);
        profile.setHost(host);
        new ConnectionEditDialog(main, profile, protocol, new ConnectionEditDialog.SaveListener() {
            @Override
            public boolean onSave(ConnectionEditDialog con, ConnectionProfile saved) {
                return MyApp.controller.addBookmark(main, saved, true);
            }
        }).show();
    }

    /** The program's password dialog asks for the archive's password; given one, the archive opens again. */
    void askArchivePassword(String record) {
        app.files.FileRecord parsed = app.files.FileRecord.parse(record);
        String path = parsed == null ? record : parsed.getFirstSegment();
        new com.alvario.easyview.dialog.TextEntryDialog(this, record, "", new com.alvario.easyview.dialog.TextEntryDialog.InputCallback() {
            @Override
            public void onAccept(String password) {
                openFile(path);
            }
        }).show();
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
