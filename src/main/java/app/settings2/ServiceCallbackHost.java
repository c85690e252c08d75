/*
 * Loader callback for the theme dialog opened by TextSettingsFragment: it supplies the activity
 * through the fragment's host, ignores the start of a load and posts a completion message when the
 * load finishes.
 */
package app.settings2;

import app.settings.DocumentLoader;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;

import app.viewer.MessageDispatcher;

    class ServiceCallbackHost extends DocumentLoader.LoaderCallback {
        final TextSettingsFragment outer;

        ServiceCallbackHost(TextSettingsFragment outer) {
            super();
            this.outer = outer;
        }

        @Override
        public AppCompatActivity getActivity() {
            return outer.host.getActivity();
        }

        /**
         * Nothing is shown when a load starts.
         */
        @Override
        public void onLoadStart() {
        }

        @Override
        public void onLoadFinished() {
            // Reports completion through the app's message line rather than through this
            // fragment's own views.
            MessageDispatcher.showNormalResource(getActivity(), R.string.complete);
        }
    }
