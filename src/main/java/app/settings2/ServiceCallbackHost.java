package app.settings2;

import app.settings.DocumentLoader;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;

import app.viewer.FileBrowser;

    /**
     * Load callback for the theme dialog. Nothing happens when loading starts, and a message is
     * shown only once loading finishes.
     */
    class ServiceCallbackHost extends DocumentLoader.LoaderCallback {
        final TextSettingsFragment outer;

        ServiceCallbackHost(TextSettingsFragment outer) {
            super();
            this.outer = outer;
        }

        @Override
        public AppCompatActivity getActivity() {
            // Reads outer.host on every call, so the answer follows the host's current activity.
            return outer.host.getActivity();
        }

        @Override
        public void onLoadStart() {
        }

        @Override
        public void onLoadFinished() {
            // Reports completion through FileBrowser's progress dialog rather than through this
            // fragment's own views.
            FileBrowser.getProgressDialog().showMessage(MyApp.a.g8());
        }
    }
