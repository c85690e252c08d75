/*
 * Edits a find-and-replace list for one replacement type, keeping three copies in step: an
 * in-memory DictionaryData, a RecyclerPanel that shows it, and the stored copy saved through
 * MyApp.config. The constructor loads the list for the configured type, builds the list view,
 * wires the buttons and fields, then builds the dialog, and each time the dialog is shown it sizes
 * the window and reloads the list for the current type. Entries are added from the two edit fields
 * or from a file picked through ReplaceInputCallback, and are removed by item selection or a full
 * reset. Each of these changes sets the modified flag and saves the whole list, and on dismiss the
 * listener is told whether anything changed.
 */
package com.alvario.easyview.dialog;

import tts.text.DictionaryData;
import tts.text.Replacement;

import app.text.TextBuffer;

import app.files.FileRecord;
import app.files.FileUtils;

import app.config.AppUtils;
import app.config.StorageHelper;

import app.viewer.SystemBarUtils;
import app.viewer.ThemeUtils;

import app.reader.settings.BookFile;

import chooser.DialogHost;
import app.theme.ThemeStyle;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.CheckableListAdapter;
import com.alvario.easyview.recyclerview.RecyclerPanel;

import java.util.ArrayList;
import java.util.List;

public class TextReplaceDialog extends BaseDialog2
{
  private static final ThemeStyle THEME = ThemeStyle.DARK_FULL;
  /**
   * Type whose list is edited; it picks both the stored dictionary that is loaded and the one that
   * is saved to, and it changes when the user picks another type.
   */
  private BookFile replaceType = null;
  /**
   * True while the target field was the last to gain focus; the bracket buttons then offer a
   * numbered choice instead of inserting directly.
   */
  private boolean secondFieldActive = false;
  private EditText sourceEdit = null;
  private EditText targetEdit = null;
  /**
   * Field that bracket tags are inserted into; it follows focus changes between the two fields.
   */
  private EditText focusedEdit = null;
  /**
   * Replaced by a freshly loaded dictionary whenever the type changes, so any other reference to
   * the old one stops matching what is saved.
   */
  private DictionaryData replaceList = null;
  private RecyclerPanel listController = null;
  /**
   * Set by every add, import, delete or reset and never cleared here; it is handed to the listener
   * on dismiss.
   */
  private boolean modified = false;
  private final OnChangeListener listener;

  public TextReplaceDialog( final AppCompatActivity activity,boolean enableBgEffect,final OnChangeListener listener) {
    super(activity,2131493073,2131297455,THEME,true,true);
    this.listener = listener;
    this.sourceEdit = (EditText)this.getRootView().findViewById( R.id.edtReplaceSrc);
    this.targetEdit = (EditText)this.getRootView().findViewById( R.id.edtReplaceDest);
    // Insertion target before either field has gained focus.
    this.focusedEdit = this.sourceEdit;
    this.replaceType = MyApp.config.getTextReplaceType();
    // Loads the stored list for the configured type; its entries reach the list view in onShown
    // through applyReplaceType.
    this.replaceList = MyApp.config.getEasyviewSetting(activity, ".text_replace", this.replaceType, null);
    this.setupList(activity);
    final ImageButton btnClose = this.getRootView().findViewById( R.id.btnClose);
    if( btnClose != null) {
      btnClose.setOnClickListener(this::onCloseClick);
    }
    View btnType = this.getRootView().findViewById( R.id.llTextReplaceType);
    if( btnType != null) {
      // Shows the label at the current type's index in the type name array.
      AppUtils.setTextFromArray(this.getActivity(),btnType,2130903105,this.replaceType.getIndex());
      btnType.setOnClickListener(this::showTypePicker);
    }
    SwitchCompat swReplace=this.getRootView().findViewById( R.id.swReplace);
    if (swReplace!=null) {
      swReplace.setChecked(MyApp.config.isArrangeReplace());
      // Writes the switch's new checked state straight to config and saves it.
      swReplace.setOnClickListener((v)-> TextReplaceDialog.saveSwitchState(swReplace,activity,v));
    }
    View btnHelp = this.getRootView().findViewById( R.id.btnTTSFilterHelp);
    if( btnHelp != null) {
      btnHelp.setOnClickListener((v)-> TextReplaceDialog.showHelp(activity,v));
    }
    View btnAutomate = this.getRootView().findViewById( R.id.btnTTSFilterAutomate);
    if( btnAutomate != null) {
      btnAutomate.setOnClickListener((v)-> this.showInputDialog(activity,v));
    }
    Button btnAdd = this.getRootView().findViewById( R.id.btnAdd);
    if( btnAdd != null) {
      btnAdd.setOnClickListener((v)-> this.saveEntry(activity,v));
    }
    this.sourceEdit.setOnFocusChangeListener(this::onSourceFocus);
    this.targetEdit.setOnFocusChangeListener(this::onTargetFocus);
    // set Insert brackets event
    final TextView tvInsertN = this.getRootView().findViewById( R.id.tvTTSFilterInsertN);
    if( tvInsertN != null) {
      tvInsertN.setOnClickListener(this::onInsertBracketN);
    }
    final TextView tvInsertS = this.getRootView().findViewById( R.id.tvTTSFilterInsertS);
    if( tvInsertS != null) {
      tvInsertS.setOnClickListener(this::onInsertBracketS);
    }
    final TextView tvInsertA = this.getRootView().findViewById( R.id.tvTTSFilterInsertA);
    if( tvInsertA != null) {
      tvInsertA.setOnClickListener(this::onInsertBracketA);
    }
    try {
      final ImageButton btnReset = this.getRootView().findViewById( R.id.btnReset);
      if( btnReset != null) {
        btnReset.setOnClickListener((v)-> this.onResetClick(activity, v));
      }
    }
    catch( Exception ignored) {
    }
    this.setCallback(new ThemedDialog.LifecycleCallback() {
      @Override
      public void onDismissed() {
        try {
          // Hides the keyboard for both fields, then reports whether the list changed; errors are
          // swallowed so super.onDismissed still runs.
          AppUtils.hideKeyboardForView(TextReplaceDialog.this.getSourceEdit());
          AppUtils.hideKeyboardForView(TextReplaceDialog.this.getTargetEdit());
          if( TextReplaceDialog.this.getListener() != null) {
            TextReplaceDialog.this.getListener().onChanged(TextReplaceDialog.this,TextReplaceDialog.this.isModified());
          }
        }
        catch( final Exception ignored) {
        }
        super.onDismissed();

      }

      @Override
      public void onShown() {
        try {
          final Window window = TextReplaceDialog.this.getAlertDialog().getWindow();
          // restrict the height to half of the screen resolution
          if( window !=null) {
            final Rect rect = new Rect();
            //Initialize the Rect with data about the window size
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // Gives the root at least half the visible frame and sets its layout height to the
            // whole frame; for example, a 1800 px frame gives a 900 px minimum and an 1800 px
            // height.
            TextReplaceDialog.this.getRootView().setMinimumHeight((int)((float)rect.height()*0.5f));
            // set the actual height to the full resolution
            TextReplaceDialog.this.getRootView().getLayoutParams().height=rect.height();
          }
        }
        catch (Exception ignored) {
        }
        AppUtils.showView(TextReplaceDialog.this.getListController().getRecyclerView());
        // Reloads the list from storage for the current type on every show, which also fills the
        // list view.
        TextReplaceDialog.this.applyReplaceType(TextReplaceDialog.this,TextReplaceDialog.this.getReplaceType());
      }
    });
    this.buildDialog();
    this.setContentView();
  }

  private EditText getFocusedEdit() {
    return this.focusedEdit;
  }

  private EditText getSourceEdit() {
    return this.sourceEdit;
  }

  private EditText getTargetEdit() {
    return this.targetEdit;
  }

  private DictionaryData getReplaceList() {
    return this.replaceList;
  }

  private boolean isModified() {
    return this.modified;
  }

  private BookFile getReplaceType() {
    return this.replaceType;
  }

  private RecyclerPanel getListController() {
    return this.listController;
  }

  private OnChangeListener getListener() {
    return this.listener;
  }

  private void setModified(boolean enable) {
    this.modified=enable;
  }

  private void setReplaceType(BookFile type) {
    this.replaceType=type;
  }

  private void appendText(final EditText target,final String newText) {
    this.insertText(target, newText);
  }

  void importReplaceFile(final AppCompatActivity activity,final String path) {
    this.importReplacements(activity,path);
  }

  private void applyReplaceType(final TextReplaceDialog dialog,final BookFile type) {
    this.refreshType(type);
  }

  /**
   * Removes CR and LF characters and trims the result, so an entry stays on one line; for example
   * "foo\r\nbar " becomes "foobar". Null gives an empty string, and any failure returns the input
   * unchanged.
   */
  public static String stripNewlines(final String value) {
    try
    {
      if( value==null) return("");
      final TextBuffer b=new TextBuffer(value);
      // remove CR
      b.removeChar(0,'\r',false);
      // remove all LF
      b.removeChar(0,'\n',false);
      return(b.asString().trim());
    }
    catch (Exception ex) {
      return(value);
    }
  }

  /**
   * Inserts at the start of the field's selection; if that throws, the text is appended at the end
   * instead. Null or empty text does nothing.
   */
  private void insertText(final EditText target,final String newText) {
    if( newText==null || newText.isEmpty()) return;
    try
    {
      target.getText().insert(target.getSelectionStart(),newText);
    }
    catch (Exception ex) {
      target.append(newText);
    }
  }

  /**
   * Resolves the path, reads the file with a reader chosen by its extension, and adds each entry
   * with a non-empty cleaned source to both the dictionary and the list view. It saves once after
   * the loop and then asks for a deferred refresh.
   */
  private void importReplacements(final AppCompatActivity activity,final String path) {
    try {
      final FileRecord record=FileRecord.fromPath(StorageHelper.resolvePath(activity,path));
      // A path that cannot be resolved ends the import silently, with nothing read and no message
      // shown.
      if( record==null) return;
      final String fileName=record.getPath();
      final DictionaryData imported;
      // pick the reader by file extension
      if( this.isTtsFilterName(fileName)) {
        imported=MyApp.config.loadDictionaryFile(activity,fileName);
      }
      else {
        imported=MyApp.config.loadReplaceDictionary(activity,fileName);
      }
      if( imported!=null && !imported.isEmpty()) {
        for( int index=0;index<imported.size();index++) {
          final String rawSource=imported.get(index).source;
          final String rawTarget=imported.get(index).target;
          final String pSource=TtsFilterDialog.cleanLine(rawSource);
          String pTarget=TtsFilterDialog.cleanLine(rawTarget);
          // An empty target is stored as a single U+3000 character, so no entry ever keeps an
          // empty target.
          if (pTarget.isEmpty()) pTarget = String.valueOf('\u3000');
          // Entries whose cleaned source is null or empty are skipped and do not set the modified
          // flag.
          if (pSource!=null && !pSource.isEmpty()) {
            this.modified=true;
            this.replaceList.put(pSource,pTarget);
            this.listController.updateItem(new Replacement(pSource, pTarget),false);
          }
        }
        // Saves once for the whole batch rather than once per entry.
        MyApp.config.saveTextReplace(activity,this.replaceType,this.replaceList);
        this.listController.notifyDataChangedDeferred();
      }
    }
    catch (Exception ex) {
      try {
        // keep the entries that were added before the import stopped
        if( this.modified) {
          MyApp.config.saveTextReplace(activity,this.replaceType,this.replaceList);
        }
        this.listController.notifyDataChangedDeferred();
      }
      catch (Exception ignored) {
      }
      // The message is shown after the partial save, whatever the cause of the failure.
      Toast.makeText(activity,"Import failed: "+ex.getMessage(),Toast.LENGTH_LONG).show();
    }
  }

  private boolean isTtsFilterName(final String fileName) {
    // Takes a semicolon-separated extension list: names ending in either extension go to
    // loadDictionaryFile, and all other names go to loadReplaceDictionary.
    return(AppUtils.matchesExtension(fileName,".ttsfilter;.replacement"));
  }

  private static void saveSwitchState(final SwitchCompat swReplace,final AppCompatActivity activity,View v) {
    MyApp.config.setArrangeReplace(swReplace.isChecked());
    MyApp.config.save(activity);
  }

  private static void showHelp(final AppCompatActivity activity,View v) {
    AppUtils.openConfiguredUrl(activity,2131822804);
  }

  private void showInputDialog(final AppCompatActivity activity,View v) {
    // Opens the input dialog with an empty initial value; its callback imports the chosen path
    // into this dialog.
    new InputDialog2(activity, DialogHost.ffTTSFilter, "",true,new ReplaceInputCallback(this,activity)).open();
  }

  /**
   * Both fields are trimmed and flattened to one line, so " foo\nbar " is stored as "foobar". An
   * empty source adds nothing and an empty target becomes U+3000. Unlike an import, each single
   * add saves the whole list at once.
   */
  private void saveEntry(final AppCompatActivity activity,View v) {
    if( this.getSourceEdit().getText()==null) {
      return;
    }
    if( this.getTargetEdit().getText()==null) {
      return;
    }
    String pSource=this.getSourceEdit().getText().toString().trim();
    String pTarget=this.getTargetEdit().getText().toString().trim();
    pSource=TextReplaceDialog.stripNewlines(pSource);
    pTarget=TextReplaceDialog.stripNewlines(pTarget);
    if (pTarget.isEmpty()) pTarget = String.valueOf('\u3000');
    if (pSource==null || pSource.isEmpty()) return;
    this.getReplaceList().put(pSource,pTarget);
    this.getListController().updateItem(new Replacement(pSource, pTarget),true);
    this.modified=true;
    // Save
    MyApp.config.saveTextReplace(activity,this.getReplaceType(),this.getReplaceList());
    this.getListController().notifyDataChangedDeferred();
  }

  /**
   * The focus handlers act only when a field gains focus, so losing focus leaves the last focused
   * field as the insertion target.
   */
  private void onSourceFocus(View v,boolean hasFocus) {
    if( hasFocus) {
      this.focusedEdit=this.sourceEdit;
      this.secondFieldActive=false;
    }
  }

  private void onTargetFocus(View v,boolean hasFocus) {
    if( hasFocus) {
      this.focusedEdit=this.targetEdit;
      this.secondFieldActive=true;
    }
  }

  private void onResetClick(final AppCompatActivity activity,View v) {
    showResetConfirm(activity);
  }

  private void onCloseClick(View v) {
    this.getAlertDialog().dismiss();
  }

  private static void onCancelClick(DialogInterface dialog, int which) {
  }

  /**
   * Clears the view and the in-memory list and saves the empty list for the current type. It then
   * deletes the stored file of every type, including the one just saved, so every type is emptied
   * and not only the one shown.
   */
  private void resetAll(final AppCompatActivity activity,DialogInterface dialog,int whichButton) {
    // clear entries
    this.getListController().reload();
    this.getReplaceList().clear();
    this.modified=true;
    MyApp.config.saveTextReplace(activity,this.getReplaceType(),this.getReplaceList());
    // delete files
    for(final BookFile type : BookFile.values()) {
      FileUtils.deleteFile(activity, MyApp.config.getEasyviewPath(activity,".text_replace."+type.name().toLowerCase()));
    }
  }

  private void onInsertBracketA(View view) {
    showInsertTagMenu(view,2131822664,"A");
  }

  /**
   * In the target field this shows three choices built from the localized title: index 1 inserts
   * the tag with 1, index 2 with 2, and any other index the bare tag, so "N" with index 2 gives
   * "[N2]". In the source field the bare tag such as "[N]" is inserted with no menu.
   */
  private void showInsertTagMenu(View anchor,int title,String bracketTag) {
    if(this.secondFieldActive) {
      try {
        final String tag = AppUtils.getStringRes(getActivity(), title);
        final List<String> items = new ArrayList<>();
        items.add(tag);
        items.add(tag + " 1");
        items.add(tag + " 2");
        SystemBarUtils.showChoiceDialog(anchor, items, -1, new AppUtils.ItemSelectListener() {
          @Override
          public boolean onItemSelected(int index) {
            try {
              if (index == 1) {
                appendText(getFocusedEdit(), "[" + bracketTag + "1]");
              } else if (index == 2) {
                appendText(getFocusedEdit(), "[" + bracketTag + "2]");
              } else {
                appendText(getFocusedEdit(), "[" + bracketTag + "]");
              }
            }
            catch (final Exception ignored){}
            return true;
          }
        });
      }
      catch (final Exception ignored){
      }
    }
    else {
      this.insertText(this.focusedEdit,"["+bracketTag+"]");
    }

  }

  private void onInsertBracketN(View view) {
    showInsertTagMenu(view,2131822667,"N");
  }

  private void onInsertBracketS(View view) {
    showInsertTagMenu(view,2131822668,"S");
  }

  /**
   * Only the positive button runs resetAll; the negative button does nothing.
   */
  private void showResetConfirm(AppCompatActivity activity) {
    try{
      ThemeUtils.showDialog(activity, ThemeUtils
        .createDialogBuilder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(2131820798).setNegativeButton(2131820715,
          (dialog, which) -> onCancelClick(dialog, which))
        .setPositiveButton(2131820720,
          (dialog, whichButton) -> resetAll(activity,dialog, whichButton)));
    }
    catch (final Exception ignored) {
    }

  }

  /**
   * The row chosen becomes the new type, which is saved to config before the dialog's own type and
   * list switch. The preselected row comes from config, not from this.replaceType.
   */
  private void showTypePicker(View view) {
    try {
      SystemBarUtils.showListDialog(view,2130903105,MyApp.config.getTextReplaceType().getIndex(),new AppUtils.ItemSelectListener() {
        @Override
        public boolean onItemSelected(int index) {
          try {
            BookFile nEncoding= BookFile.fromIndex(index);
            MyApp.config.setTextReplaceType(nEncoding);
            MyApp.config.save(view.getContext());
            setReplaceType(nEncoding);
            applyReplaceType(TextReplaceDialog.this,nEncoding);
          }
          catch (final Exception ignored) {
          }
          return true;
        }
      });
    }
    catch (Exception ignored) {
    }
  }

  /**
   * Updates the type label, reloads the view, and loads that type's stored dictionary as the new
   * replaceList. It then adds all of that dictionary's entries between beginUpdate and endUpdate;
   * any failure leaves the view partly refreshed.
   */
  private void refreshType(final BookFile type) {
    try {
      AppUtils.setTextFromArray(this.getActivity(),
        this.getRootView().findViewById(R.id.llTextReplaceType),
        2130903105,type.getIndex());
      this.listController.reload();
      this.replaceList=MyApp.config.getEasyviewSetting(
        this.getActivity(), ".text_replace", type, null);
      this.listController.beginUpdate();
      this.listController.addItemAnimated(this.replaceList,false);
      this.listController.notifyDataChangedDeferred();
      this.listController.endUpdate();
    }
    catch (Exception ignored) {

    }
  }

  /**
   * Builds the adapter and panel around one listener that links list gestures to this dialog's
   * fields and storage. A failure before the panel is built leaves listController null.
   */
  private void setupList(final AppCompatActivity activity) {
    try {
      final RecyclerView recyclerView=this.getRootView().findViewById(
        R.id.rvTextReplaceList);
      final RecyclerPanel.PanelListener theListener=new RecyclerPanel.PanelListener() {

        @Override
        public AppCompatActivity getHostActivity() {
          return activity;
        }

        // A long click copies the entry into both edit fields, so it can be edited and added again
        // under the same or a new source.
        @Override
        public boolean onItemLongClick(View view ,int position,final Replacement entry) {
          try {
            AppUtils.setText(TextReplaceDialog.this.getSourceEdit(),entry.getSourceText());
            AppUtils.setText(TextReplaceDialog.this.getTargetEdit(),entry.getTargetText());
          }
          catch (Exception ignore) {
          }
          return super.onItemLongClick(view, position, entry);
        }

        @Override
        public boolean onItemSelected(final View v,final int position,final Replacement entry) {
          try {
            AlertDialog.Builder builder=ThemeUtils.createDialogBuilder(activity)
              .setMessage(2131820801)
              .setPositiveButton(2131820796,
                (dialog, which) -> this.deleteItem(position, entry,activity,dialog,which))
              .setNegativeButton(2131820715,
                (dialog, which) -> noOp());
            ThemeUtils.showDialog(activity,builder);
          }
          catch (Exception ignored) {
          }
          return false;
        }

        @Override
        public boolean onItemClick(View v,int position,Replacement entry) {
          return super.onItemClick(v,position,entry);
        }

        // Removes the row by its position and the dictionary entry by its source, then saves
        // through onContextAction, which also marks the dialog modified.
        private void deleteItem(final int position,Replacement entry,final AppCompatActivity activity,DialogInterface dialog,int whichButton) {
          try {
            TextReplaceDialog.this.getListController().getAdapter().removeAt(position);
            TextReplaceDialog.this.getReplaceList().remove(entry.source);
            TextReplaceDialog.this.setModified(true);
            onContextAction(activity,TextReplaceDialog.this.getReplaceList());
          }
          catch (Exception ignored) {

          }
        }

        @Override
        public boolean onContextAction(Context context,DictionaryData dictionary) {
          TextReplaceDialog.this.setModified(true);
          MyApp.config.saveTextReplace(context,TextReplaceDialog.this.getReplaceType(),dictionary);
          return true;
        }

        private static void noOp() {
          // do nothing
        }
      };
      CheckableListAdapter adapter=new CheckableListAdapter(this.isCancelable(),theListener);
      this.listController=new RecyclerPanel(activity,recyclerView,adapter,theListener);
      // init list
      AppUtils.showView(this.listController.getRecyclerView());
      this.listController.reload();
    }
    catch( Exception ignored) {
    }
  }

  /**
   * Receives the dismiss notification; hasChanged is the dialog's modified flag at that moment.
   */
  public static abstract class OnChangeListener {
    public abstract boolean onChanged( TextReplaceDialog dialog,boolean hasChanged);

  }
}
