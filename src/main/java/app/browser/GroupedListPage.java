/*
 * Builds a page of collapsible sections from text resources. The constructor reads "<key>.ini" and
 * takes each line as a section name, with a matching expanded flag that is true only for the
 * first. bind hides the base text view, shows the nested RecyclerView and calls rebuild, which
 * installs an adapter over itemNames. Each row shows the trimmed name as its title and loads
 * "<key>_<name>" into its subtitle through loadIntoView. Tapping the title, the toggle button or
 * the row's click area flips that section's flag and shows or hides its text.
 */
package app.browser;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.config.AppUtils;
import app.text.TextBuffer;

/** Page showing a list of titled sections that expand to show their text. */
@SuppressWarnings({"ResultOfMethodCallIgnored", "UnusedReturnValue", "SameParameterValue"})
public class GroupedListPage extends BasePage {
    // Section names, one per line of the ini file, stored untrimmed; trimming happens when a row
    // is bound.
    private final List<String> itemNames = new ArrayList<>();
    // Parallel to itemNames: index i holds whether section i is expanded, so both lists must keep
    // the same size.
    private final List<Boolean> expandedFlags = new ArrayList<>();
    // Set in bind; until then populateList and applyLayoutManager return without doing anything.
    private FastScrollRecyclerView listView = null;
    protected LinearLayoutManager layoutManager;
    // Despite its name this value is handed to setOrientation, so the starting 1 means
    // LinearLayoutManager.VERTICAL.
    private int spanCount = 1;

    public GroupedListPage(Context context, String key) {
        super(context, key);

        TextBuffer sb = new TextBuffer();
        // The read result is not checked; the names come from whatever the buffer holds
        // afterwards.
        readFile(context, sb, key + ".ini");

        itemNames.addAll(AppUtils.splitToList(sb.asString(), '\n'));
        for (int i = 0; i < itemNames.size(); i++) {
            expandedFlags.add(i == 0);
        }
    }

    // Row layout inflated for every section.
    private int getLayoutResId() {
        return 2131492932;
    }

    @Override
    public void bind(@NonNull View view, int position, PageAdapter adapter, Handler handler) {
        try {
            // super.bind runs first because it stores the view and text view that this method then
            // hides and searches.
            super.bind(view, position, adapter, handler);
            AppUtils.hideView(getView().findViewById(2131296290));
            AppUtils.hideView(getTextView());
            listView = getView().findViewById(R.id.rvNested);
            AppUtils.showView(listView);
            rebuild();
        } catch (Exception ex) {
        }
    }

    public void populateList() {
        try {
            int layoutId = getLayoutResId();
            // Both the page view and the list view from bind are needed; without either, no
            // adapter is installed.
            if (view == null) {
                return;
            }

            if (listView == null) {
                return;
            }

            layoutManager = (LinearLayoutManager) listView.getLayoutManager();

            // A new adapter is created on every call and reads itemNames and expandedFlags
            // directly, so rebuild after changing either list.
            listView.setAdapter(
                new RecyclerView.Adapter<>() {

                    // Flips the flag at the holder's adapter position, then syncs the subtitle's
                    // visibility and the arrow: 180 degrees when expanded, 0 when collapsed. For
                    // example, a collapsed section tapped once becomes expanded with the arrow at
                    // 180.
                    private void onToggle(RecyclerView.ViewHolder holder, ListItemHolder lh, ImageButton ib, View v1) {
                        try {
                            expandedFlags.set(holder.getAdapterPosition(), !expandedFlags.get(holder.getAdapterPosition()));
                            AppUtils.toggleGone(lh.getSubtitleView(), expandedFlags.get(holder.getAdapterPosition()));
                            ib.setRotation(expandedFlags.get(holder.getAdapterPosition()) ? 180f : 0f);
                        } catch (Exception ex) {
                        }
                    }

                    @NonNull
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View v = LayoutInflater.from(parent.getContext()).inflate(
                            layoutId, parent, false
                        );
                        return new ListItemHolder(v);
                    }

                    @Override
                    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                                 int position) {

                        try {
                            // Positions beyond itemNames are ignored, which also covers an empty
                            // list.
                            if (itemNames.isEmpty() || position >= itemNames.size()) {
                                return;
                            }

                            List<View> tags = new ArrayList<>();
                            // Every view found in the row gets the dialog font color before the
                            // content is set.
                            AppUtils.collectAllViews(tags, holder.itemView);
                            if (!tags.isEmpty()) {
                                int fgColor = MyApp.prefs.getDialogFontColor(getView().getContext());
                                for (View vx : tags) {
                                    AppUtils.setTextColorCompat(vx, fgColor);
                                }
                            }

                            ListItemHolder lh = (ListItemHolder) holder;
                            ImageButton ib = lh.getContainer().findViewById(R.id.ibToggle2);
                            // One listener is shared by the toggle button, the click area and the
                            // title, so tapping any of them flips the same section.
                            View.OnClickListener listener = v1 -> {
                                onToggle(holder, lh, ib, v1);
                            };

                            // The arrow and subtitle are synced with the stored flag on every
                            // bind, because a recycled holder still shows the state of the section
                            // it showed before.
                            if (ib != null) {
                                try {
                                    ib.setRotation(expandedFlags.get(holder.getAdapterPosition()) ? 180f : 0f);
                                    AppUtils.toggleGone(
                                        lh.getSubtitleView(), expandedFlags.get(holder.getAdapterPosition())
                                    );

                                    ib.setOnClickListener(listener);
                                } catch (Exception ex) {
                                }
                            }

                            ViewGroup clickTarget = lh.getContainer().findViewById(2131297601);
                            if (clickTarget != null) {
                                clickTarget.setOnClickListener(listener);
                            }

                            lh.getTitleView().setOnClickListener(listener);
                            String name = itemNames.get(position).trim();
                            AppUtils.setText(lh.getTitleView(), name);

                            // Subtitle text comes from a resource named after the key and the
                            // trimmed title, and it is read again on each bind. For example, key
                            // "help" and line " Intro " give "help_Intro".
                            String basename = key + "_" + name;
                            loadIntoView(lh.getContainer().getContext(), lh.getSubtitleView(), basename);
                        } catch (Exception ex) {
                        }
                    }

                    // Payloads are ignored, so every partial update becomes a full bind.
                    @Override
                    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
                        onBindViewHolder(holder, position);
                    }

                    @Override
                    public int getItemCount() {
                        return itemNames.size();
                    }
                }
            );

            try {
                // Animations are removed from the list and from its item changes.
                listView.setAnimation(null);
                listView.setItemAnimator(null);
            } catch (Exception ex) {
            }

            applyLayoutManager(spanCount);
            applyTheme(false);
        } catch (Exception ex) {
        }
    }

    public void rebuild() {
        try {
            populateList();
        } catch (Exception ex) {
        }
    }

    // Keeps the first visible row across the change. Its index is read before the manager is
    // reused or created, then scrolled back to once the manager is set. A new
    // Wrapper_LinearLayoutManager gets the orientation value and no reversed layout.
    public void applyLayoutManager(final int spanCount) {
        if (listView == null) {
            return;
        }

        // Stays 0 when no layout manager is attached yet, so the list then starts at the top.
        int scrollY = 0;
        if (listView.getLayoutManager() != null) {
            scrollY = ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition();
        }

        layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        if (layoutManager == null) {
            layoutManager = new Wrapper_LinearLayoutManager(
                listView.getContext(), spanCount, false
            );
        }

        this.spanCount = spanCount;

        layoutManager.setOrientation(spanCount);
        listView.setLayoutManager(layoutManager);

        listView.scrollToPosition(scrollY);
    }

    // Looks up the container, title and subtitle once when a row is created, so binding does not
    // search for them again.
    public static class ListItemHolder extends RecyclerView.ViewHolder {
        private final ViewGroup container;
        private final TextView titleView;
        private final TextView subtitleView;

        ListItemHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(2131297600);
            titleView = itemView.findViewById(R.id.rvTitle2);
            subtitleView = itemView.findViewById(R.id.rvSubTitle2);
        }

        public ViewGroup getContainer() {
            return container;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }
    }

}
