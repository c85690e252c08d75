/*
 * Shows the settings screen and keeps each row in step with the shared MyApp.controller. onReady
 * reads every stored value into its label, switch or seek bar, then attaches click handlers to the
 * row's views. A choice row opens a single-choice dialog. Its matching apply method turns the
 * tapped position into an enum, stores it on the controller, saves with saveSettings, reads the
 * value back into the label and dismisses the dialog. Switches write their checked state and save
 * at once; the seek bar and the plus and minus buttons all write the option-button alpha, in steps
 * of 10 and 5. Other rows only open a dialog class, with an empty callback or with one of the
 * package's callback holders that carries this fragment.
 */
package app.settings2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import app.browser.FileBrowserBase;
import app.config.AppUtils;
import app.config.ToastHelper;
import app.reader.settings.BackKeyAction;
import app.reader.settings.CornerPosition;
import app.reader.settings.ConfirmMode;
import app.reader.settings.FileOpenMode;
import app.reader.settings.InputGesture;
import app.reader.settings.MessageCode;
import app.reader.settings.PageType;
import app.reader.settings.ReadFilter;
import app.reader.settings.TabCloseMode;
import app.viewer.ThemeUtils;
import app.viewer.option.NameSource;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.DisplayOptionsDialog;
import com.alvario.easyview.dialog.IconListDialog;
import com.alvario.easyview.dialog.IconPickerDialog2;
import com.alvario.easyview.dialog.OptionsDialog;
import com.alvario.easyview.dialog.OptionsDialog10;
import com.alvario.easyview.dialog.OptionsDialog8;
import com.alvario.easyview.dialog.OptionsDialog9;
import com.alvario.easyview.dialog.PathDialog;
import com.alvario.easyview.dialog.SettingsDialog;
import com.alvario.easyview.dialog.SettingsDialog3;
import com.alvario.easyview.dialog.StorageSettingsDialog;

import java.util.List;

/**
 * Every view lookup below goes through the inherited getRootView, and contexts come from the
 * inherited safeContext or getAppCompatActivity, so these only work once the view exists.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Android re-creates fragments through a public no-argument constructor: the same layout, the
     * host from the activity it is attached to.
     */
    public SettingsFragment() {
        // Delegates with a null host so that the layout is assigned in one place only.
        this(null);
    }

    public SettingsFragment(FileBrowserBase.HostCallbacks host) {
        super(host);
        // Set after super(host), so every instance, including one built through the no-argument
        // constructor, carries the settings-screen layout.
        this.layoutId = R.layout.file_setting_screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public int getTitleRes() {
        return R.string.label_settings;
    }

    // ===== 뷰 설정 =====

    @Override
    public void onReady() {
        // Base setup runs before any of the lookups and listeners below are set up.
        super.onReady();
        // One try covers every row. An exception in any row stops the wiring of all rows after it
        // and is dropped without a message or log.
        try {
            // This context is captured by the switch and seek-bar handlers and passed to
            // saveSettings on each later change, not just during setup.
            Context ctx = safeContext();
            // ===== 시작 액션 선택 =====
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_1d4, R.array.array_3, MyApp.controller.getStartupAction().getIndex());
            // The label and the value view both open the same chooser, so tapping either part of
            // the row works. The value text was just filled from array_3 at the controller's
            // current index.
            TextView cellStartupAction = getRootView().findViewById(R.id.cell_startup_action);
            TextView valueStartupAction = getRootView().findViewById(R.id.text_value_1d4);
            if (cellStartupAction != null) {
                cellStartupAction.setOnClickListener(v-> chooseStartupAction(v));
            }
            if (valueStartupAction != null) {
                valueStartupAction.setOnClickListener(v-> chooseStartupAction(v));
            }
            // ===== 정보 다이얼로그 =====
            TextView row_7 = getRootView().findViewById(R.id.cell_row_7);
            // Both cells open StorageSettingsDialog through showInfoDialog.
            TextView cell_node_3 = getRootView().findViewById(R.id.cell_node_3);
            if (row_7 != null) {
                row_7.setOnClickListener(v-> showInfoDialog(v));
            }
            if (cell_node_3 != null) {
                cell_node_3.setOnClickListener(v-> showInfoDialog(v));
            }
            // ===== 목록 다이얼로그 =====
            TextView cellRow6 = getRootView().findViewById(R.id.cell_row_6);
            // Both cells open PathDialog through showListDialog.
            TextView cellRow5 = getRootView().findViewById(R.id.cell_row_5);
            if (cellRow6 != null) {
                cellRow6.setOnClickListener(v-> showListDialog(v));
            }
            if (cellRow5 != null) {
                cellRow5.setOnClickListener(v-> showListDialog(v));
            }
            // ===== 뒤로 키 동작 선택 =====
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_9h4, R.array.array_b, MyApp.controller.getAppBackKey().getCode());
            // array_b positions line up with BackKeyAction codes. The label is filled with getCode
            // here, and applyBackKey turns a tapped position back into an action with fromCode.
            TextView value_18 = getRootView().findViewById(R.id.text_label_9h2);
            TextView value_19 = getRootView().findViewById(R.id.text_value_9h4);
            TextView btn = getRootView().findViewById(R.id.text_arrow_9h3);
            if (value_18 != null) {
                value_18.setOnClickListener(v-> chooseBackKey(v));
            }
            if (value_19 != null) {
                value_19.setOnClickListener(v-> chooseBackKey(v));
            }
            if (btn != null) {
                btn.setOnClickListener(v-> chooseBackKey(v));
            }
            // ===== 다음 파일 동작 선택 =====
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_19u, R.array.array_0, MyApp.controller.getNextAction().getIndex());
            // array_0 is indexed by the next-action index. The label, the value and the arrow all
            // open the same chooser.
            TextView onClickLeft = getRootView().findViewById(R.id.text_label_19t);
            TextView onSearch = getRootView().findViewById(R.id.text_value_19u);
            TextView onEdit = getRootView().findViewById(R.id.text_arrow_19v);
            if (onClickLeft != null) onClickLeft.setOnClickListener(v-> chooseNextFile(v));
            if (onSearch != null) onSearch.setOnClickListener(v-> chooseNextFile(v));
            if (onEdit != null) onEdit.setOnClickListener(v-> chooseNextFile(v));
            // ===== 열기 확인 토글 =====
            SwitchCompat togglePair2 = getRootView().findViewById(R.id.toggle_1d0);
            if (togglePair2 != null) {
                // The stored state is applied before the handler is attached. The handler is a
                // click listener, not a checked-change listener, so restoring the value here
                // writes nothing back to the settings.
                togglePair2.setChecked(MyApp.controller.isOpenConfirm());
                togglePair2.setOnClickListener(v-> onOpenConfirmToggled(togglePair2, ctx, v));
            }
            // ===== 토글 그룹 펼침/접기 =====
            ViewGroup grpAlwaysCancel = getRootView().findViewById(R.id.detail_button_always_cancel);
            ViewGroup grpQuickAction = getRootView().findViewById(R.id.detail_quick_action);
            ImageView arrowContainer = getRootView().findViewById(R.id.arrow_container);
            if (grpAlwaysCancel != null) {
               // Called once with false before the header becomes clickable, so the arrow starts
               // from that state rather than whatever the layout declares.
               AppUtils.rotateArrow(grpQuickAction, arrowContainer, false);
               // Taps on the header row expand or collapse the quick-action detail group together
               // with its arrow.
               grpAlwaysCancel.setOnClickListener(v-> toggleGroup(grpQuickAction, arrowContainer, v));
            }
            // ===== 정보 다이얼로그 =====
            View show_4 = getRootView().findViewById(R.id.cell_show_4);
            // This cell opens OptionsDialog9 through showAbout.
            if (show_4 != null) {
                show_4.setOnClickListener(v-> showAbout(v));
            }
            // ===== 읽기 필터 선택 =====
            TextView value_11 = getRootView().findViewById(R.id.text_label_24e);
            TextView value_12 = getRootView().findViewById(R.id.text_value_24d);
            // array_5 positions follow ReadFilter indexes, the same indexes chooseHistoryDb passes
            // to ReadFilter.fromIndex.
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_24d, R.array.array_5, MyApp.controller.getHistoryDb().getIndex());
            if (value_11 != null) {
                value_11.setOnClickListener(v-> chooseHistoryDb(v));
            }
            if (value_12 != null) {
                value_12.setOnClickListener(v-> chooseHistoryDb(v));
            }
            // ===== 변경 확인 토글 =====
            SwitchCompat togglePair5 = getRootView().findViewById(R.id.toggle_b8);
            if (togglePair5 != null) {
                // Like the open-confirm switch, it is restored first and saves only on a user
                // click.
                togglePair5.setChecked(MyApp.controller.isOpenCheckChanged());
                togglePair5.setOnClickListener(v-> onOpenCheckChangedToggled(togglePair5, ctx, v));
            }
            // ===== 폴더 열기 토글 =====
            SwitchCompat togglePair6 = getRootView().findViewById(R.id.toggle_be);
            if (togglePair6 != null) {
                togglePair6.setChecked(MyApp.controller.isOpenFolder());
                togglePair6.setOnClickListener(v-> onOpenFolderToggled(togglePair6, ctx, v));
            }
            // ===== 삭제 숨김 토글 =====
            SwitchCompat togglePair7 = getRootView().findViewById(R.id.toggle_b1);
            if (togglePair7 != null) {
                togglePair7.setChecked(MyApp.controller.isDeleteHidden());
                togglePair7.setOnClickListener(v-> onDeleteHideToggled(togglePair7, ctx, v));
            }
            // ===== 삭제 확인 토글 =====
            SwitchCompat togglePair8 = getRootView().findViewById(R.id.toggle_b0);
            if (togglePair8 != null) {
                togglePair8.setChecked(MyApp.controller.isDeleteConfirm());
                togglePair8.setOnClickListener(v-> onDeleteConfirmToggled(togglePair8, ctx, v));
            }
            // ===== 실행 방식 선택 =====
            refreshButtonMode();
            // refreshButtonMode has already set the run-type label and enabled or dimmed the
            // close-click row, so the screen opens matching the stored run type.
            TextView value_5 = getRootView().findViewById(R.id.text_label_23m);
            TextView value_6 = getRootView().findViewById(R.id.text_value_23m8);
            if (value_5 != null) {
                value_5.setOnClickListener(v-> chooseButtonMode(v));
            }
            if (value_6 != null) {
                value_6.setOnClickListener(v-> chooseButtonMode(v));
            }
            // ===== 옵션 버튼 위치 선택 =====
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_21a8, R.array.array_1, MyApp.controller.getOptionButtonPosition().getCode());
            // array_1 positions follow CornerPosition codes; showCheckListDialog maps a picked
            // position back with CornerPosition.fromCode.
            TextView value_7 = getRootView().findViewById(R.id.text_label_21a8);
            TextView value_8 = getRootView().findViewById(R.id.text_value_21a8);
            if (value_7 != null) {
                value_7.setOnClickListener(v-> showCheckListDialog(v));
            }
            if (value_8 != null) {
                value_8.setOnClickListener(v-> showCheckListDialog(v));
            }
            // ===== 버튼 투명도 조절 =====
            AppCompatSeekBar seekPair = getRootView().findViewById(R.id.seek_tpl);
            if (seekPair != null) {
                // Nine steps, 0 to 8, each worth 10 percent of alpha, so the bar on its own
                // reaches 80 at most.
                seekPair.setMax(8);
                // Integer division drops the units digit: a stored alpha of 45, which the plus and
                // minus buttons can produce, shows as step 4.
                seekPair.setProgress(MyApp.controller.getOptionButtonAlpha() / 10);
                seekPair.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calls to setProgress from code, such as the one in applyButtonAlpha,
                        // arrive with fromUser false. They are ignored here, so they neither save
                        // again nor show a toast.
                        if (!fromUser) return;
                        try {
                            // Step 3 becomes alpha 30, and the toast reads 30%.
                            int v = progress * 10;
                            MyApp.controller.setOptionButtonAlpha(v);
                            MyApp.controller.saveSettings(ctx);
                            String pct = v + "%";
                            // At step 0 the toast shows the none label instead of 0%.
                            if (progress <= 0) {
                                pct = AppUtils.getStringRes(ctx, R.string.label_none);
                            }
                            ToastHelper.showWithHandler(ctx, null, pct, false);
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
            }
            // ===== 투명도 감소 =====
            View btnMinus = getRootView().findViewById(R.id.btn_sub_14j4);
            // Each press moves the alpha by 5 while a bar step moves it by 10, so two presses
            // equal one step.
            if (btnMinus != null) {
                btnMinus.setOnClickListener(v-> decreaseFontSize(v));
            }
            // ===== 투명도 증가 =====
            View btnPlus = getRootView().findViewById(R.id.btn_add_14j3);
            if (btnPlus != null) {
                btnPlus.setOnClickListener(v-> increaseFontSize(v));
            }
            // ===== 옵션 다이얼로그 =====
            refreshLayout();
            // All three buttons open DisplayOptionsDialog for PageType.OPTION through
            // showDisplayOptions.
            View value_13 = getRootView().findViewById(R.id.text_btn_29c);
            View value_14 = getRootView().findViewById(R.id.text_btn_29d);
            View value_15 = getRootView().findViewById(R.id.text_btn_29e);
            if (value_13 != null) {
                value_13.setOnClickListener(v-> showDisplayOptions(v));
            }
            if (value_14 != null) {
                value_14.setOnClickListener(v-> showDisplayOptions(v));
            }
            if (value_15 != null) {
                value_15.setOnClickListener(v-> showDisplayOptions(v));
            }
            // ===== 다이얼로그 열기 =====
            View for4Level = getRootView().findViewById(R.id.cell_for_4_level);
            View cellLeft_2_13 = getRootView().findViewById(R.id.cell_left_2_3);
            // One listener is shared by both cells; each click opens a fresh SettingsDialog3.
            View.OnClickListener sliderClick = v -> showPickerDialog(v);
            if (for4Level != null) {
                for4Level.setOnClickListener(sliderClick);
            }
            if (cellLeft_2_13 != null) {
                cellLeft_2_13.setOnClickListener(sliderClick);
            }
            // ===== 다이얼로그 열기 =====
            View cellProgress_3_1 = getRootView().findViewById(R.id.cell_progress_3_1);
            View cellProgress_3_2 = getRootView().findViewById(R.id.cell_progress_3_2);
            // Shared by both cells; each click opens a fresh OptionsDialog10 whose ChoiceCallback
            // holds this fragment.
            View.OnClickListener sliderDialog = v -> showProgressDialog(v);
            if (cellProgress_3_1 != null) {
                cellProgress_3_1.setOnClickListener(sliderDialog);
            }
            if (cellProgress_3_2 != null) {
                cellProgress_3_2.setOnClickListener(sliderDialog);
            }
            // ===== 다이얼로그 열기 =====
            View noticeCell = getRootView().findViewById(R.id.cell_notice_2);
            View noticeCell2 = getRootView().findViewById(R.id.cell_notice_3);
            // Shared by both notice cells; each click opens OptionsDialog8 with a PickerCallback.
            View.OnClickListener nv = v -> showNoticeDialog(v);
            if (noticeCell != null) {
                noticeCell.setOnClickListener(nv);
            }
            if (noticeCell2 != null) {
                noticeCell2.setOnClickListener(nv);
            }
            // ===== 북마크 표시 토글 =====
            SwitchCompat toggleCell = getRootView().findViewById(R.id.toggle_878);
            if (toggleCell != null) {
                toggleCell.setChecked(MyApp.controller.isBookmarkShown());
                toggleCell.setOnClickListener(v-> onBookmarkShowToggled(toggleCell, ctx, v));
            }
            // ===== 다이얼로그 열기 =====
            View cellSmall = getRootView().findViewById(R.id.cell_small);
            View cellFull = getRootView().findViewById(R.id.cell_full);
            // Both cells open SettingsDialog with a ConfirmCallback through showChoiceDialog.
            View.OnClickListener dialog = v -> showChoiceDialog(v);
            if (cellSmall != null) {
                cellSmall.setOnClickListener(dialog);
            }
            if (cellFull != null) {
                cellFull.setOnClickListener(dialog);
            }
            // ===== 다이얼로그 열기 =====
            View cellNode_0 = getRootView().findViewById(R.id.cell_node_0);
            View cellRow_0 = getRootView().findViewById(R.id.cell_row_0);
            // Both cells open OptionsDialog with a ListCallback through showConfirmDialog.
            View.OnClickListener clickDialog = v -> showConfirmDialog(v);
            if (cellNode_0 != null) {
                cellNode_0.setOnClickListener(clickDialog);
            }
            if (cellRow_0 != null) {
                cellRow_0.setOnClickListener(clickDialog);
            }
            // ===== 정렬 기준 선택 =====
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_28n3, R.array.array_6, MyApp.controller.getSortOrder().index());
            // array_6 follows NameSource.index(), which applyFileSort reverses with
            // NameSource.fromIndex.
            TextView label = getRootView().findViewById(R.id.text_label_28n2);
            TextView value = getRootView().findViewById(R.id.text_value_28n3);
            if (label != null) label.setOnClickListener(v-> chooseFileSort(v));
            if (value != null) value.setOnClickListener(v-> chooseFileSort(v));
            // ===== 파일 뒤로 키 동작 선택 =====
            AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_24l4, R.array.array_2, MyApp.controller.getBackKeyFile().getCode());
            // array_2 positions follow TabCloseMode codes, which applyBackKeyFile turns back with
            // TabCloseMode.fromCode.
            TextView value_17 = getRootView().findViewById(R.id.text_label_24l2);
            TextView value_16 = getRootView().findViewById(R.id.text_value_24l4);
            if (value_17 != null) value_17.setOnClickListener(v-> chooseBackKeyFile(v));
            if (value_16 != null) value_16.setOnClickListener(v-> chooseBackKeyFile(v));
            // ===== 터치 영역 표시 토글 =====
            SwitchCompat togglePair3 = getRootView().findViewById(R.id.toggle_1cx);
            if (togglePair3 != null) {
                togglePair3.setChecked(MyApp.controller.isTouchAreaShow());
                togglePair3.setOnClickListener(v-> onTouchAreaShowToggled(togglePair3, ctx, v));
            }
            // ===== 볼륨 버튼 토글 =====
            SwitchCompat togglePair4 = getRootView().findViewById(R.id.toggle_dp);
            if (togglePair4 != null) {
                // Shows isFileListKeyVolume, while its handler writes through setVolumeKeyEnabled.
                togglePair4.setChecked(MyApp.controller.isFileListKeyVolume());
                togglePair4.setOnClickListener(v-> onVolumeKeyToggled(togglePair4, ctx, v));
            }
        } catch (Exception e) {
        }
    }

    // ===== 선택 이벤트 =====

    private void chooseStartupAction(View v) {
        try {
            Context ctx = safeContext();
            // The stored index becomes the checked row, so the dialog opens on the current choice.
            // A tap goes straight to applyStartupAction, which saves and then dismisses.
            int checkedItem = MyApp.controller.getStartupAction().getIndex();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(ctx);
            builder.setTitle(AppUtils.getStringRes(ctx, R.string.label_startup))
                   .setSingleChoiceItems(R.array.array_3, checkedItem, (dialog, which) -> 
                       applyStartupAction(ctx, dialog, which)
                   );
            ThemeUtils.showDialog(getAppCompatActivity(), builder);
        } catch (Exception ignored) {}
    }

    private void chooseHistoryDb(View v) {
        try {
            AppUtils.showListDialog(v, R.array.array_5, new AppUtils.ItemSelectListener() {

                @Override
                public boolean onItemSelected(int index) {
                    try {
                        // The tapped index maps straight to a ReadFilter. The label is then
                        // rebuilt from the controller's value rather than from the index, so it
                        // shows what was actually stored.
                        ReadFilter size = ReadFilter.fromIndex(index);
                        MyApp.controller.setHistoryDb(size);
                        MyApp.controller.saveSettings(getAppCompatActivity());
                        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_24d, R.array.array_5, MyApp.controller.getHistoryDb().getIndex());
                    } catch (Exception ignored) {}
                    // Returns false in every case, including after a caught exception.
                    return false;
                }
            });
        } catch (Exception ignored) {}
    }

    private void showAbout(View v) {
        try {
            // The callback is an empty anonymous subclass that overrides nothing, so no result
            // from this dialog is handled here.
            OptionsDialog9 dialog = new OptionsDialog9(getAppCompatActivity(), new OptionsDialog9.ResultCallback() {});
            dialog.show();
        } catch (Exception ignored) {}
    }

    private void chooseButtonMode(View v) {
        try {
            Context ctx = safeContext();
            // array_7 is indexed by the InputGesture code, the same code that applyButtonMode
            // passes to InputGesture.fromCode.
            int checkedItem = MyApp.controller.getRunType().getCode();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(ctx);
            builder.setTitle(AppUtils.getStringRes(ctx, R.string.label_button_mode))
                   .setSingleChoiceItems(R.array.array_7, checkedItem, (dialog, which) -> 
                       applyButtonMode(ctx, dialog, which)
                   );
            ThemeUtils.showDialog(getAppCompatActivity(), builder);
        } catch (Exception ignored) {}
    }

    private void chooseFileSort(View v) {
        try {
            Context ctx = safeContext();
            // Same flow as the other choosers, with array_6 and the sort order's index as the
            // checked row.
            int checkedItem = MyApp.controller.getSortOrder().index();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(ctx);
            builder.setTitle(AppUtils.getStringRes(ctx, R.string.label_theme))
                   .setSingleChoiceItems(R.array.array_6, checkedItem, (dialog, which) -> 
                       applyFileSort(ctx, dialog, which)
                   );
            ThemeUtils.showDialog(getAppCompatActivity(), builder);
        } catch (Exception ignored) {}
    }

    private void showDisplayOptions(View v) {
        try {
            DisplayOptionsDialog popup = new DisplayOptionsDialog(getAppCompatActivity(), PageType.OPTION, new DisplayOptionsDialog.DismissCallback() {

                @Override
                public void onSaved() {
                    // Runs only when the dialog reports a save. The title-bar update code is sent
                    // through both controller message paths, each with an empty argument array.
                    MyApp.controller.sendMessageAlt(MessageCode.WM_TITLE_BAR_UPDATE.getCode(), new String[0]);
                    MyApp.controller.sendMessage(MessageCode.WM_TITLE_BAR_UPDATE.getCode(), new String[0]);
                    refreshLayout();
                }
            });
            popup.show();
        } catch (Exception ignored) {}
    }

    private void applyButtonAlpha(int value) {
        try {
            // Keeps the value within 0 to 90. A plus press at 90 gives 95, which becomes 90; a
            // minus press at 3 gives -2, which becomes 0.
            value = Math.max(0, Math.min(90, value));
            MyApp.controller.setOptionButtonAlpha(value);
            // Saves with the root view's context rather than the one captured in onReady.
            MyApp.controller.saveSettings(getRootView().getContext());
            // A stored 90 gives step 9, which SeekBar pins to its maximum of 8.
            AppCompatSeekBar seekFontSize = getRootView().findViewById(R.id.seek_tpl);
            if (seekFontSize != null) {
                // the seek bar works in steps of 10 percent
                seekFontSize.setProgress(MyApp.controller.getOptionButtonAlpha() / 10);
            }
        } catch (Exception ignored) {}
    }

    // ===== 화면 갱신 =====

    private void refreshButtonMode() {
        try {
            InputGesture runType = MyApp.controller.getRunType();
            AppUtils.setChildTextFromArray(
                getRootView(), R.id.text_value_23m8, R.array.array_7, runType.getCode()
            );
            View cellCloseClick = getRootView().findViewById(R.id.cell_close_click1);
            // Only BUTTON enables the close-click row. Every other run type dims it to 0.2 alpha
            // and disables it.
            if (runType == InputGesture.BUTTON) {
                AppUtils.setViewAlpha(cellCloseClick, 1.0f);
                AppUtils.setEnabledState(cellCloseClick, true);
                // Each descendant is switched as well, so the controls inside the row follow the
                // row's own enabled state.
                List<View> children = AppUtils.getAllChildViews(cellCloseClick);
                for (View c : children) AppUtils.setEnabledState(c, true);
            } else {
                AppUtils.setViewAlpha(cellCloseClick, 0.2f);
                AppUtils.setEnabledState(cellCloseClick, false);
                List<View> children = AppUtils.getAllChildViews(cellCloseClick);
                for (View c : children) AppUtils.setEnabledState(c, false);
            }
        } catch (Exception ignored) {}
    }

    private void refreshLayout() {
    }

    // ===== 결과 콜백 =====

    private void applyBackKey(Context ctx, DialogInterface d, int pos) {
        // The position in array_b becomes the BackKeyAction code. The setting is saved, the label
        // is rebuilt from the controller, and the dialog is dismissed last.
        MyApp.controller.setBackKey(BackKeyAction.fromCode(pos));
        MyApp.controller.saveSettings(ctx);
        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_9h4, R.array.array_b, MyApp.controller.getAppBackKey().getCode());
        d.dismiss();
    }

    private void applyBackKeyFile(Context ctx, DialogInterface d, int pos) {
        // Same steps as applyBackKey, for the file back key, using TabCloseMode codes and array_2.
        MyApp.controller.setKeyBackFile(TabCloseMode.fromCode(pos));
        MyApp.controller.saveSettings(ctx);
        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_24l4, R.array.array_2, MyApp.controller.getBackKeyFile().getCode());
        d.dismiss();
    }

    private void applyNextFile(Context ctx, DialogInterface d, int pos) {
        // The next-file choice is looked up by index, not by code, to match how array_0 is filled.
        MyApp.controller.setNextFile(FileOpenMode.fromIndex(pos));
        MyApp.controller.saveSettings(ctx);
        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_19u, R.array.array_0, MyApp.controller.getNextAction().getIndex());
        d.dismiss();
    }

    private void applyStartupAction(Context ctx, DialogInterface d, int pos) {
        // The startup choice is stored as a ConfirmMode looked up by index and read back through
        // getStartupAction.
        MyApp.controller.setStartup(ConfirmMode.fromIndex(pos));
        MyApp.controller.saveSettings(ctx);
        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_1d4, R.array.array_3, MyApp.controller.getStartupAction().getIndex());
        d.dismiss();
    }

    private void applyButtonMode(Context ctx, DialogInterface d, int pos) {
        MyApp.controller.setRunType(InputGesture.fromCode(pos));
        MyApp.controller.saveSettings(ctx);
        // Relabels the row and also enables or dims the close-click row, so switching to or from
        // BUTTON shows on screen right away.
        refreshButtonMode();
        d.dismiss();
    }

    private void applyFileSort(Context ctx, DialogInterface d, int pos) {
        NameSource order = NameSource.fromIndex(pos);
        // The file cache is cleared only when the order really changes, and before the new order
        // is set. Picking the current order keeps the cache.
        if (MyApp.controller.getSortOrder() != order) {
            MyApp.controller.clearFileCache();
        }
        MyApp.controller.setFileSort(order);
        MyApp.controller.saveSettings(ctx);
        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_28n3, R.array.array_6, MyApp.controller.getSortOrder().index());
        d.dismiss();
    }

    // ===== 토글 핸들러 =====

    private static void onOpenConfirmToggled(SwitchCompat toggle, Context ctx, View v) {
        // When a click listener runs, SwitchCompat has already flipped its checked state, so
        // isChecked gives the new value, which is saved at once.
        MyApp.controller.setOpenConfirm(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onBookmarkShowToggled(SwitchCompat toggle, Context ctx, View v) {
        // These handlers are static and read only the switch passed in; the view v is not used.
        MyApp.controller.setBookmarkShow(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onTouchAreaShowToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.controller.setTouchAreaShow(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onVolumeKeyToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.controller.setVolumeKeyEnabled(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onOpenCheckChangedToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.controller.setOpenCheckChanged(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onOpenFolderToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.controller.setOpenFolder(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onDeleteHideToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.controller.setDeleteHide(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void onDeleteConfirmToggled(SwitchCompat toggle, Context ctx, View v) {
        MyApp.controller.setDeleteConfirm(toggle.isChecked());
        MyApp.controller.saveSettings(ctx);
    }

    private static void toggleGroup(ViewGroup group, ImageView arrow, View v) {
        // The clicked view is ignored; the group and arrow captured in onReady are the ones that
        // change.
        AppUtils.toggleExpandArrow(group, arrow);
    }

    // ===== 클릭 리스너 =====

    private void decreaseFontSize(View v) {
    	// No bound is applied here. applyFontSize keeps the value within 0 to 90, the range
    	// getOptionButtonAlpha reads, before saving.
    	applyButtonAlpha(MyApp.controller.getOptionButtonAlpha() - 5);
    }

    private void increaseFontSize(View v) {
    	// Raises the option-button alpha, not a font size, by 5; applyButtonAlpha caps it at 90.
    	applyButtonAlpha(MyApp.controller.getOptionButtonAlpha() + 5);
    }

    private void showChoiceDialog(View v) {
        try {
            // ConfirmCallback carries this fragment into the SettingsDialog.
            SettingsDialog popup = new SettingsDialog(getAppCompatActivity(), new ConfirmCallback(this));
            popup.show();
        } catch (Exception ignored) {}
    }

    private void showCheckListDialog(View v) {
        try {
            IconPickerDialog2 popup = new IconPickerDialog2(getAppCompatActivity(), true, new IconListDialog.SelectionCallback() {

                @Override
                public boolean onSelected(int position) {
                    try {
                        // The picked position is stored as a CornerPosition code and shown through
                        // array_1.
                        MyApp.controller.setOptionButtonPosition(CornerPosition.fromCode(position));
                        MyApp.controller.saveSettings(getAppCompatActivity());
                        AppUtils.setChildTextFromArray(getRootView(), R.id.text_value_21a8, R.array.array_1, MyApp.controller.getOptionButtonPosition().getCode());
                    } catch (Exception ignored) {}
                    // Returns true in every case, including after a caught exception, whereas
                    // chooseHistoryDb's list callback returns false.
                    return true;
                }
            });
            popup.show();
        } catch (Exception ignored) {}
    }

    private void showInfoDialog(View v) {
        try {
            // Opens StorageSettingsDialog with an empty callback subclass, so no result comes back
            // here.
            StorageSettingsDialog popup = new StorageSettingsDialog(getAppCompatActivity(), new StorageSettingsDialog.StorageDialogCallback() {});
            popup.show();
        } catch (Exception ignored) {}
    }

    private void showListDialog(View v) {
        try {
           // Opens PathDialog with an empty listener subclass, so no result comes back here.
           PathDialog popup = new PathDialog(getAppCompatActivity(), new PathDialog.PathListener() {});
           popup.show();
        } catch (Exception ignored) {}
    }

    private void showNoticeDialog(View v) {
        try {
           // PickerCallback carries this fragment into the OptionsDialog8.
           OptionsDialog8 popup = new OptionsDialog8(getAppCompatActivity(), new PickerCallback(this));
           popup.show();
        } catch (Exception ignored) {}
    }

    private void showConfirmDialog(View v) {
        try {
            // ListCallback carries this fragment into the OptionsDialog.
            OptionsDialog popup = new OptionsDialog(getAppCompatActivity(), new ListCallback(this));
            popup.show();
        } catch (Exception ignored) {}
    }

    private void chooseBackKey(View v) {
        try {
            Context ctx = safeContext();
            // The checked row is the stored BackKeyAction code, the same code that applyBackKey
            // reads back after saving.
            int checkedItem = MyApp.controller.getAppBackKey().getCode();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(ctx);
            builder.setTitle(AppUtils.getStringRes(ctx, R.string.label_resume))
                   .setSingleChoiceItems(R.array.array_b, checkedItem, (dialog, which) -> 
                       applyBackKey(ctx, dialog, which)
                   );
            ThemeUtils.showDialog(getAppCompatActivity(), builder);
        } catch (Exception ignored) {}
    }

    private void chooseBackKeyFile(View v) {
        try {
            Context ctx = safeContext();
            int checkedItem = MyApp.controller.getBackKeyFile().getCode();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(ctx);
            // This builder sets no title, only the array_2 items and the TabCloseMode code as the
            // checked row.
            builder.setSingleChoiceItems(R.array.array_2, checkedItem, (dialog, which) -> 
                applyBackKeyFile(ctx, dialog, which)
            );
            ThemeUtils.showDialog(getAppCompatActivity(), builder);
        } catch (Exception ignored) {}
    }

    private void chooseNextFile(View v) {
        try {
            Context ctx = safeContext();
            // The checked row is the next-action index, matching how applyNextFile maps a tapped
            // position back.
            int checkedItem = MyApp.controller.getNextAction().getIndex();
            AlertDialog.Builder builder = ThemeUtils.createDialogBuilder(ctx);
            builder.setTitle(AppUtils.getStringRes(ctx, R.string.label_mode))
                   .setSingleChoiceItems(R.array.array_0, checkedItem, (dialog, which) -> 
                       applyNextFile(ctx, dialog, which)
                   );
            ThemeUtils.showDialog(getAppCompatActivity(), builder);
        } catch (Exception ignored) {}
    }

    private void showPickerDialog(View v) {
        try {
            // Passes true and an OptionCallback that holds this fragment.
            SettingsDialog3 popup = new SettingsDialog3(getAppCompatActivity(), true, new OptionCallback(this));
            popup.show();
        } catch (Exception ignored) {}
    }

    private void showProgressDialog(View v) {
        try {
            // ChoiceCallback carries this fragment into the OptionsDialog10.
            OptionsDialog10 popup = new OptionsDialog10(getAppCompatActivity(), new ChoiceCallback(this));
            popup.show();
        } catch (Exception ignored) {}
    }
}
