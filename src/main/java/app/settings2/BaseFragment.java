/*
 * Base for settings fragments. It inflates layoutId as its root view and gets its host from the
 * constructor or, if none was given, from an actOption activity on attach. Handler, activity and
 * message posting all go through that host. On start it styles its view and then calls the onReady
 * hook.
 */
package app.settings2;

import app.browser.FileBrowserBase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.actOption;
import com.alvario.easyview.dialog.BaseDialog2;

import app.config.AppUtils;

import app.viewer.ThemeUtils;

import app.reader.settings.MessageCode;

public class BaseFragment extends Fragment {
    protected FileBrowserBase.HostCallbacks host = null;
    protected View rootView = null;
    /**
     * Subclasses can replace this before onCreateView runs to inflate another layout.
     */
    protected int layoutId = R.layout.dialog_group3b;

    public BaseFragment() {
    }

    /**
     * Prefers the root view's context over the fragment's own, and returns null instead of
     * throwing.
     */
    public Context safeContext() {
        try {
            Context ctx = getContext();
            if (getRootView() != null) {
                ctx = getRootView().getContext();
            }

            return ctx;
        } catch (Exception err) {
            return null;
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * A fragment the platform recreated (no-argument constructor) takes the settings screen's host
     * as it is attached.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (host == null && context instanceof actOption) host = ((actOption) context).getCallbacks();
    }

    /**
     * host must already be set by the constructor or onAttach, or this throws a
     * NullPointerException; getAppCompatActivity and postMessage rely on it too.
     */
    public Handler getHandler() {
        return host.getHandler();
    }

    public AppCompatActivity getAppCompatActivity() {
        return host.getActivity();
    }

    public int getTitleRes() {
        return 0;
    }

    public void postMessage(MessageCode msg) {
        AppUtils.sendMessage(getHandler(), msg.getCode());
    }

    public void showDialog(){
        try {
            if (this.getView() != null) {
                BaseDialog2.applyBackground(getAppCompatActivity(), (ViewGroup) this.getView(),
                        MyApp.settings.isDialogFullTheme(safeContext()),
                        MyApp.settings.isTransparentTheme(getAppCompatActivity()) );
                // Comes after applyBackground so the theme back colour is what remains. Any
                // styling failure is swallowed so the fragment still starts.
                this.getView().setBackgroundColor(android.graphics.Color.parseColor(ThemeUtils.themeColors.backColor));
            }
        } catch (Exception err) {
        }
    }

    public void onReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.getActivity();
        } catch (Exception err) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        showDialog();
        onReady();
    }

    /**
     * With a host given here, onAttach keeps it instead of asking the activity.
     */
    public BaseFragment(FileBrowserBase.HostCallbacks host){
        this.host = host;
    }

}
