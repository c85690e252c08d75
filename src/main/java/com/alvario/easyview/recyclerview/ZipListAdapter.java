/*
 * Binds archive rows of the file tree and gives each row a holder with its own ZipReader,
 * main-looper Handler and two SerialTaskQueues. bindHolder sets the folder icon, runs the holder's
 * onBeforeLoad hook and resets the holder's reader on every bind. Work for a row reports back
 * through sendUpdate, which packs an id and a text into a message for that Handler. processMessage
 * then applies the text to the size, read-date or title view only while the id still equals the
 * holder's adapter position. clearTasks raises bindId and resets both queues, so work tied to an
 * older bind can be recognised and dropped.
 */
package com.alvario.easyview.recyclerview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppUtils;
import app.config.ContextUtils;
import app.reader.settings.MessageCode;
import archive.ZipReader;
import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.TextPaginator;
import com.alvario.ezlib.text.EzSimpleTextView;
import download.SerialTaskQueue;
import tree.FileNode;
import tree.TreeNode;
import ui.filelist.ListBinder;

import java.util.ArrayList;
import java.util.List;

public class ZipListAdapter extends FileNode {
	
	/**
	 * Fixed at construction and returned by getViewType.
	 */
	private final int viewType;
	
	public ZipListAdapter(int viewType) {
		super();
		this.viewType = viewType;
	}
	
	@Override
	public int getViewType() {
		return viewType;
	}

	@Override
	public void bindView(RecyclerView.ViewHolder h, int position, TreeNode file) {
		// The holder must come from this class's createViewHolder; any other holder type fails
		// this cast.
		ZipItemHolder holder = (ZipItemHolder) h;
		bindHolder(holder, position, file);
	}


	public void bindHolder(ZipItemHolder holder, int position, TreeNode file) {
		// All steps share one try. If setFolderIcon throws, the icon is not shown, the hook does
		// not run and the reader is not reset.
		try {
			if (holder.iconImage != null)
				ListBinder.setFolderIcon(holder.iconImage, file.getIconType());
			AppUtils.showView(holder.iconImage);
			holder.onBeforeLoad();
		    holder.getZipReader().reset();
		} catch (Exception e) { 
		}
	}

	@Override
	public ZipItemHolder createViewHolder(View view) {
		return new ZipItemHolder(view);
	}
	
	//==========================  ZipItemHolder  =========================================//
	
	public static class ZipItemHolder extends FileNode.NodeHolder {
		/**
		 * Every view field below is optional. The constructor looks each one up in its own try, so
		 * a layout without that id, or with a view of another type, leaves the field null. Callers
		 * must null-check before use.
		 */
		private final ImageView coverImage;
		private final ImageView thumbnailImage;
		private final ImageButton playButton;
	    private final ImageButton deleteButton;
	    private final ImageButton shareButton;
		private final ImageButton menuButton;
		private final View menuArea;
		private final View moreArea;
		private final AppCompatCheckedTextView checkBox;
		private final View checkArea;
		private final View expandArea;
		private final ProgressBar loadingBar;
		private final ImageView overlayImage;
		private final ImageView badgeImage;
		private final ImageView iconImage;
		private final TextView titleText;
		private final View actionArea;
		private final View selectArea;
		private final EzSimpleTextView nameText;
		private final EzSimpleTextView dateText;
		private final EzSimpleTextView sizeText;
		private final EzSimpleTextView countText;
		private final EzSimpleTextView infoText;
		private final EzSimpleTextView pathText;
		private final TextView statusText;
		private final TextView extraText;
		private final TextView sortText;
		private final View leftSlot;
		private final View rightSlot;
		private final ViewGroup thumbnailContainer;
		private final ViewGroup footerContainer;
	    private final View rootView;
		private final TextView readDateText;
		private final TextView fileDateText;
		private final TextView extText;
		private final TextView sizeUnitText;
		private final EzSimpleTextView tagText;
		private final ImageView menuIcon;
		private final View thumbFrame;
		private final ViewGroup contentLayout;
		private final View captionArea;
		private final View captionShade;
		private final View infoArea;
		private final View checkSpace;
		private final View divider;
		private final View actionBar;
		private final View actionSpace;
		private final ViewGroup checkGroup;
		private final ImageView iconFrame;
		private final ImageButton thumbButton;
		private final ImageButton historyButton;
		private final ImageButton favorButton;
		private final ImageButton toggleButton;
		private final ImageButton checkButton;
		private final ImageView expandIcon;
		private final ImageButton readButton;
		/** The last background and icon tint applied to this row, so unchanged colours are not set again. */
		public int backgroundColor = 0;
		public int iconTint = 0;
		/** Counts the binds of this holder; a slow step compares it to drop work for an older bind. */
		private long bindId = 0;
	    /**
	     * One reader per holder. It is created and reset in the constructor, reset again by
	     * bindHolder on each bind, and used by openZip and openZipDelayed.
	     */
	    protected final ZipReader zipReader;
	    public String title = "";
	    public String subtitle = "";
	    public String path = "";
	    public int mode = -1;
	    public int lastPosition;
	    public int lastOffset;
	    /**
	     * Built in the constructor on the main looper with handleMessage as its callback.
	     * processMessage therefore changes views on the main thread.
	     */
	    protected final Handler uiHandler;
	    protected Runnable pendingTask = null;
		private final TextPaginator debouncer = new TextPaginator(ContextUtils.getCurrentAppContext(), 600);
	    /**
	     * loadQueue takes work from queueLoad. uiQueue takes work from both queueUiTask and
	     * queueAfterLoad. clearTasks resets both.
	     */
	    protected final SerialTaskQueue loadQueue = new SerialTaskQueue();
	    protected final SerialTaskQueue uiQueue = new SerialTaskQueue();
		
		
		public ImageView getCoverImage() { return coverImage; }
		public ViewGroup getThumbnailContainer() { return thumbnailContainer; }
		public ImageButton getPlayButton() { return playButton; }
		public ImageButton getDeleteButton() { return deleteButton; }
		public ImageButton getShareButton() { return shareButton; }
		public ImageButton getMenuButton() { return menuButton; }
		public View getMenuArea() { return menuArea; }
		public View getMoreArea() { return moreArea; }
	    public View getCheckArea() { return checkArea; }
	    public View getExpandArea() { return expandArea; }
	    public ProgressBar getLoadingBar() { return loadingBar; }
		public ImageView getOverlayImage() { return overlayImage; }
		public ImageView getBadgeImage() { return badgeImage; }
		public View getActionArea() { return actionArea; }
		public View getSelectArea() { return selectArea; }
	    public EzSimpleTextView getNameText() { return nameText; }
	    public EzSimpleTextView getDateText() { return dateText; }
	    public EzSimpleTextView getSizeText() { return sizeText; }
	    public EzSimpleTextView getCountText() { return countText; }
	    public EzSimpleTextView getInfoText() { return infoText; }
	    public EzSimpleTextView getPathText() { return pathText; }
	    public TextView getStatusText() { return statusText; }
	    public TextView getExtraText() { return extraText; }
	    public TextView getSortText() { return sortText; }
	    public AppCompatCheckedTextView getCheckBox() { return checkBox; }
	    public ImageView getThumbnailImage() { return thumbnailImage; }
	    public View getLeftSlot() { return leftSlot; }
	    public View getRightSlot() { return rightSlot; }
	    public ViewGroup getFooterContainer() { return footerContainer; }
	    public View getRootView() { return rootView; }
	    public ZipReader getZipReader() { return zipReader; }
	    public TextView getReadDateText() { return readDateText; }
	    public TextView getFileDateText() { return fileDateText; }
	    public TextView getExtText() { return extText; }
	    public TextView getSizeUnitText() { return sizeUnitText; }
	    public EzSimpleTextView getTagText() { return tagText; }
	    public ImageView getMenuIcon() { return menuIcon; }
	    public View getThumbFrame() { return thumbFrame; }
	    public ViewGroup getContentLayout() { return contentLayout; }
	    public View getCaptionArea() { return captionArea; }
	    public View getCaptionShade() { return captionShade; }
	    public View getInfoArea() { return infoArea; }
	    public View getCheckSpace() { return checkSpace; }
	    public View getDivider() { return divider; }
	    public View getActionBar() { return actionBar; }
	    public View getActionSpace() { return actionSpace; }
	    public ViewGroup getCheckGroup() { return checkGroup; }
	    public ImageView getIconFrame() { return iconFrame; }
	    public ImageButton getThumbButton() { return thumbButton; }
	    public ImageButton getHistoryButton() { return historyButton; }
	    public ImageButton getFavorButton() { return favorButton; }
	    public ImageButton getToggleButton() { return toggleButton; }
	    public ImageButton getCheckButton() { return checkButton; }
	    public ImageView getExpandIcon() { return expandIcon; }
	    public ImageButton getReadButton() { return readButton; }
	    public ImageView getIconImage() { return iconImage; }
	    /**
	     * Same view as getLoadingBar. Likewise, getFolderMarker returns badgeImage, and
	     * getItemView and getRowView both return rootView.
	     */
	    public ProgressBar getProgressBar() { return loadingBar; }
	    public ImageView getFolderMarker() { return badgeImage; }
	    public View getItemView() { return rootView; }
	    public View getRowView() { return rootView; }
	    /**
	     * A task can capture this value when it is queued and compare it later. After clearTasks
	     * the two values differ.
	     */
	    public long getBindId() { return bindId; }
	    
	    /**
	     * Works on a copy made with copyFrom, because the Looper recycles the Message it hands to
	     * a Handler callback once dispatch ends. Returning false, as after any exception, lets the
	     * Handler fall through to its own handleMessage.
	     */
	    private boolean handleMessage(Message msg) {
			try {
				Message msg2 = new Message();
				msg2.copyFrom(msg);
				return processMessage(msg2);
			} catch (Exception e) { }
			return false;
		}
	    
	    private boolean processMessage(Message msg)  {
			try {
				if (msg.getData() == null) return false;
				MessageCode tag = MessageCode.fromCode(msg.what);
				// The message data must hold a "list" of at least two strings: the id as a decimal
				// long, then the text. A missing list or fewer entries give false. A non-numeric
				// id throws inside the try, which also gives false.
				List<String> msgList = msg.getData().getStringArrayList("list");
				if ((msgList == null) || (msgList.size() < 2)) return false;
				long id = Long.parseLong(msgList.get(0));
				// Only messages whose id equals this.getAdapterPosition() are applied; all others report not
				// handled.
				if (id != this.getAdapterPosition()) return false;
				String msgText = msgList.get(1);
				switch (tag) {
					// An empty text still returns true, so the message counts as handled while no
					// view changes. The same holds for the detail and archive-info cases. With
					// text, this case makes menuArea and sizeText visible and puts the text in
					// sizeText.
					case CODE_LIST_UPDATE_FOLDER_INFO_SIMPLE:
						if (!msgText.isEmpty()) {
							AppUtils.showView(getMenuArea());
							AppUtils.hideView(getReadDateText());
							AppUtils.showView(getSizeText());
							AppUtils.setText(getSizeText(), msgText);
						}
						return true;
		
					// Shows the text in readDateText at 0.8 scale and hides sizeText. The simple
					// variant does the opposite.
					case CODE_LIST_UPDATE_FOLDER_INFO_DETAIL:
						if (!msgText.isEmpty()) {
							AppUtils.showView(getMenuArea());
							AppUtils.showView(getReadDateText());
							AppUtils.hideView(getSizeText());
							AppUtils.setTextScale(getReadDateText(), 0.8f);
							AppUtils.setText(getReadDateText(), msgText);
						}
						return true;
					// Puts the text in titleText and makes it visible. With an empty text,
					// titleText stays as it was.
					case CODE_LIST_UPDATE_ZIP_INFO:
						if (!msgText.isEmpty()) {
							TextView titleText = getTitleText();
							AppUtils.showView(titleText);
							AppUtils.setText(titleText, msgText);
						}
						return true;
					// Consumed with no view change; the only effect is that the Handler's fallback
					// does not run.
					case CODE_LIST_REQ_UPDATE_ITEM:
						return true;
					default:
						return false;
				}
			} catch (Exception e) { }
			return false;
		}
	    
	    /** Whether a file stands at path; an empty path or a failed check gives false. */
	    public boolean isFileExists(Context context, String path) {
	    	try {
	    		// java.io.File.isFile is false for a directory, so a folder path gives false too.
	    		return path != null && !path.isEmpty() && new java.io.File(path).isFile();
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }

	    /** Whether a thumbnail file stands at path and is larger than minSize bytes. */
	    public boolean hasThumbFile(Context context, String path, long minSize) {
	    	try {
	    		// The size test is strict. With minSize 0 an empty file gives false, and with
	    		// minSize 1024 a file of exactly 1024 bytes also gives false.
	    		return isFileExists(context, path) && new java.io.File(path).length() > minSize;
	    	} catch (Exception e) {
	    		return false;
	    	}
	    }

	    public void addPreTask(Runnable task) {
	    }

	    /**
	     * A null task is ignored. Otherwise the onBeforeLoad hook runs first and the task is then
	     * posted to loadQueue. A failure in either step is swallowed, and the task is not queued.
	     */
	    public void queueLoad(Runnable task) {
	    	if (task == null) return;
	    	try {
	    		onBeforeLoad();
	    		loadQueue.post(task);
	    	} catch (Exception e) { }
	    }

	    /**
	     * The body is empty. queueLoad, clearTasks and the adapter's bindHolder call it, so an
	     * override runs before each load is queued and on each bind.
	     */
	    public void onBeforeLoad() {
	    }
	    
		/**
		 * bindId is raised first, so a task that captured the old value through getBindId sees a
		 * mismatch. The two hooks run next, then both queues are reset. The constructor ends with
		 * this call, so a new holder starts with bindId 1 and empty queues.
		 */
		public void clearTasks() {
	    	bindId++;
	    	onBeforeLoad();
	    	onBeforeUi();
	        loadQueue.reset();
	        uiQueue.reset();
	    }
	    
	    /**
	     * A null task is ignored. Otherwise the onBeforeUi hook runs, then the task is posted to
	     * uiQueue.
	     */
	    public void queueUiTask(Runnable task) {
	    	if (task == null) return;
	    	try {
	    		onBeforeUi();
		        uiQueue.post(task);
	    	} catch (Exception e) { }
	    }
	    
	    /**
	     * The body is empty. It is called by queueUiTask and by clearTasks.
	     */
	    public void onBeforeUi() {
	    }
	    
	    /**
	     * Like queueUiTask, but the onAfterLoad hook runs first. Both methods post to uiQueue, so
	     * the two kinds of task share one queue.
	     */
	    public void queueAfterLoad(Runnable task) {
	    	if (task == null) return;
	    	try {
	    		onAfterLoad();
		        uiQueue.post(task);
	    	} catch (Exception e) { }
	    }
	    
	    /**
	     * The body is empty. It is called only from queueAfterLoad.
	     */
	    public void onAfterLoad() {
	    }
	    
	    /**
	     * Opens with no delay.
	     */
	    public boolean openZip(Context context, String filePath) {
	    	return openZipDelayed(context, filePath, 0);
	    }
	    /**
	     * Returns the result of ZipReader.open unchanged.
	     */
	    public boolean openZipDelayed(Context context, String filePath, long openDelay) {
	    	return zipReader.open(context, filePath, openDelay);
	    }
	    
		
		/**
		 * Packs id then text into a two-string list, in the order processMessage expects, and
		 * hands it to uiHandler. The id must be the row's adapter position for the update to
		 * apply. For example, sendUpdate(CODE_LIST_UPDATE_ZIP_INFO, 5, "12") sends ["5", "12"]. If
		 * the holder is still at position 5 when the message runs, titleText shows "12"; if it has
		 * moved to 8, the message is dropped. Failures are swallowed, so an update can be lost
		 * silently.
		 */
		public void sendUpdate(MessageCode msgCode, long id, String text) {
			try {
		    	List<String> msgList =  new ArrayList<String> ();
		    	msgList.add(String.valueOf(id));
		    	msgList.add(text);
		    	AppUtils.sendFileMessageNow(uiHandler, msgCode.getCode(), msgList.toArray(new String[0]));
			} catch (Exception e) { }
		}
		
		/**
		 * The field initializers for debouncer, loadQueue and uiQueue have run by the time this
		 * body starts. uiHandler and zipReader are made before the view lookups, so the clearTasks
		 * call at the end finds everything it touches.
		 */
		public ZipItemHolder(View mainView) {
			super(mainView);
			rootView = mainView;
			this.subtitle = "";
			this.path = "";
	    	this.mode = -1;
	    	this.lastPosition = -999;
	    	this.lastOffset = -999;
	    	// The lambda sends every message on this Handler through handleMessage and then
	    	// processMessage.
	    	this.uiHandler = new Handler(Looper.getMainLooper(), message -> handleMessage(message));
	    	this.zipReader = new ZipReader();
			this.zipReader.reset();
			
			// Each final field must be assigned exactly once, so each lookup goes into a temporary
			// inside its own try and the field is assigned after it. A failed lookup or cast
			// leaves the field null without stopping the others.
			ViewGroup tmpGroup = null;
		    try { tmpGroup = (ViewGroup) mainView.findViewById(R.id.thumbnailContainer); } catch (Exception e) {  }
		    thumbnailContainer = tmpGroup;
			
		    View tmpView = null;
		    try { tmpView = mainView.findViewById(R.id.checkArea); } catch (Exception e) { }
		    checkArea = tmpView;
		    
		    tmpView = null;
		    try { tmpView = mainView.findViewById(R.id.moreArea); } catch (Exception e) { }
		    moreArea = tmpView;

		    tmpView = null;
		    try { tmpView = mainView.findViewById(R.id.menuArea); } catch (Exception e) { }
		    menuArea = tmpView;
		    
		    tmpView = null;
		    try { tmpView = mainView.findViewById(R.id.expandArea); } catch (Exception e) { }
		    expandArea = tmpView;
            	
            ImageView tmpImage = null;
    	    try {
    	    	tmpImage = (ImageView) mainView.findViewById(R.id.thumbnailImage);
		    	// The thumbnail and cover images get their background colour set to 0 once here at
		    	// creation, not on each bind.
		    	if (tmpImage != null)
		        	AppUtils.setBackgroundColorValue(tmpImage, 0);
    	    } catch (Exception e) { }
		    thumbnailImage = tmpImage;
		    
    	    tmpImage = null;
    	    try {
    	    	tmpImage = (ImageView) mainView.findViewById(R.id.coverImage);
		    	if (tmpImage != null)
		        	AppUtils.setBackgroundColorValue(tmpImage, 0);
    	    } catch (Exception e) { }
		    coverImage = tmpImage;
		    
		    tmpImage = null;
		    try { tmpImage = (ImageView) mainView.findViewById(R.id.folderMarkImage); } catch (Exception e) { }
		    badgeImage = tmpImage;
            
			tmpImage = null;
		    try { tmpImage = (ImageView) mainView.findViewById(R.id.iconImage); } catch (Exception e) { }
		    iconImage = tmpImage;

            tmpImage = null;
            try { tmpImage = (ImageView) mainView.findViewById(R.id.overlayImage); } catch (Exception e) { }
            overlayImage = tmpImage;
		    
		    EzSimpleTextView textView = null;
		    try { textView = (EzSimpleTextView) mainView.findViewById(R.id.sizeText); } catch (Exception e) { }
		    sizeText = textView;

		    TextView text1View = null;
		    try { text1View = (TextView) mainView.findViewById(R.id.titleText); } catch (Exception e) { }
		    titleText = text1View;
		    
		    View actView = null;
		    try { actView = mainView.findViewById(R.id.actionArea); } catch (Exception e) { }
		    actionArea = actView;

		    actView = null;
		    try { actView = mainView.findViewById(R.id.selectArea); } catch (Exception e) { }
		    selectArea = actView;

		    textView = null;
		    try { textView = (EzSimpleTextView) mainView.findViewById(R.id.dateText); } catch (Exception e) { }
		    dateText = textView;
		    
		    text1View = null;
		    EzSimpleTextView nameView = null;
		    try { nameView = (EzSimpleTextView) mainView.findViewById(R.id.nameText); } catch (Exception e) { }
		    nameText = nameView;

		    text1View = null;
		    EzSimpleTextView pathView = null;
		    try { pathView = (EzSimpleTextView) mainView.findViewById(R.id.pathText); } catch (Exception e) { }
		    pathText = pathView;

		    textView = null;
		    try { textView = (EzSimpleTextView) mainView.findViewById(R.id.countText); } catch (Exception e) { }
		    countText = textView;

		    textView = null;
		    try { textView = (EzSimpleTextView) mainView.findViewById(R.id.infoText); } catch (Exception e) { }
		    infoText = textView;

		    text1View = null;
		    try { text1View = (TextView) mainView.findViewById(R.id.sortText); } catch (Exception e) { }
		    sortText = text1View;
		    
		    ProgressBar tmpBar = null;
		    try { tmpBar = (ProgressBar) mainView.findViewById(R.id.reader_loading); } catch (Exception e) { }
		    loadingBar = tmpBar;

		    text1View = null;
		    try { text1View = (TextView) mainView.findViewById(R.id.statusText); } catch (Exception e) { }
		    statusText = text1View;
            
            text1View = null;
            try { text1View = (TextView) mainView.findViewById(R.id.extraText); } catch (Exception e) { }
		    extraText = text1View;
            
            tmpView = null;
            try { tmpView = mainView.findViewById(R.id.leftSlot); } catch (Exception e) { }
            leftSlot = tmpView;
            
            tmpView = null;
            try { tmpView = mainView.findViewById(R.id.rightSlot); } catch (Exception e) { }
            rightSlot = tmpView;
        	
            tmpGroup = null;
            try { tmpGroup = (ViewGroup) mainView.findViewById(R.id.footerContainer); } catch (Exception e) { }
            footerContainer = tmpGroup;
            
            AppCompatCheckedTextView checkBoxView = null;
		    try { checkBoxView = (AppCompatCheckedTextView) mainView.findViewById(R.id.checkBox); } catch (Exception e) { }
		    checkBox = checkBoxView;

		    ImageButton button = null;
		    try { button = (ImageButton) mainView.findViewById(R.id.playButton); } catch (Exception e) { }
		    playButton = button;
		    
		    button = null;
		    try { button = (ImageButton) mainView.findViewById(R.id.deleteButton); } catch (Exception e) { }
		    deleteButton = button;
		    
		    button = null;
		    try { button = (ImageButton) mainView.findViewById(R.id.shareButton); } catch (Exception e) { }
		    shareButton = button;
		    
		    button = null;
		    try { button = (ImageButton) mainView.findViewById(R.id.menuButton); } catch (Exception e) { }
		    menuButton = button;
    	    
		    { TextView tmp = null; try { tmp = (TextView) mainView.findViewById(R.id.readDateText); } catch (Exception e) { } readDateText = tmp; }
		    { TextView tmp = null; try { tmp = (TextView) mainView.findViewById(R.id.fileDateText); } catch (Exception e) { } fileDateText = tmp; }
		    { TextView tmp = null; try { tmp = (TextView) mainView.findViewById(R.id.extText); } catch (Exception e) { } extText = tmp; }
		    { TextView tmp = null; try { tmp = (TextView) mainView.findViewById(R.id.sizeUnitText); } catch (Exception e) { } sizeUnitText = tmp; }
		    { EzSimpleTextView tmp = null; try { tmp = (EzSimpleTextView) mainView.findViewById(R.id.tagText); } catch (Exception e) { } tagText = tmp; }
		    { ImageView tmp = null; try { tmp = (ImageView) mainView.findViewById(R.id.menuIcon); } catch (Exception e) { } menuIcon = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.thumbFrame); } catch (Exception e) { } thumbFrame = tmp; }
		    { ViewGroup tmp = null; try { tmp = (ViewGroup) mainView.findViewById(R.id.contentLayout); } catch (Exception e) { } contentLayout = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.captionArea); } catch (Exception e) { } captionArea = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.captionShade); } catch (Exception e) { } captionShade = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.infoArea); } catch (Exception e) { } infoArea = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.checkSpace); } catch (Exception e) { } checkSpace = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.divider); } catch (Exception e) { } divider = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.actionBar); } catch (Exception e) { } actionBar = tmp; }
		    { View tmp = null; try { tmp = (View) mainView.findViewById(R.id.actionSpace); } catch (Exception e) { } actionSpace = tmp; }
		    { ViewGroup tmp = null; try { tmp = (ViewGroup) mainView.findViewById(R.id.checkGroup); } catch (Exception e) { } checkGroup = tmp; }
		    { ImageView tmp = null; try { tmp = (ImageView) mainView.findViewById(R.id.iconFrame); } catch (Exception e) { } iconFrame = tmp; }
		    { ImageButton tmp = null; try { tmp = (ImageButton) mainView.findViewById(R.id.thumbButton); } catch (Exception e) { } thumbButton = tmp; }
		    { ImageButton tmp = null; try { tmp = (ImageButton) mainView.findViewById(R.id.historyButton); } catch (Exception e) { } historyButton = tmp; }
		    { ImageButton tmp = null; try { tmp = (ImageButton) mainView.findViewById(R.id.favorButton); } catch (Exception e) { } favorButton = tmp; }
		    { ImageButton tmp = null; try { tmp = (ImageButton) mainView.findViewById(R.id.toggleButton); } catch (Exception e) { } toggleButton = tmp; }
		    { ImageButton tmp = null; try { tmp = (ImageButton) mainView.findViewById(R.id.checkButton); } catch (Exception e) { } checkButton = tmp; }
		    { ImageView tmp = null; try { tmp = (ImageView) mainView.findViewById(R.id.expandIcon); } catch (Exception e) { } expandIcon = tmp; }
		    { ImageButton tmp = null; try { tmp = (ImageButton) mainView.findViewById(R.id.readButton); } catch (Exception e) { } readButton = tmp; }
		    // Must stay last, after the queues and views exist. It gives the holder bindId 1 and
		    // empty queues.
		    clearTasks();
		}

        /**
         * Returns 0 for every holder, whatever row it binds.
         */
        public long getStableId() {
            return 0;
        }

        @Override
        public ImageView getIconView() {
            return iconImage;
        }

        /**
         * Returns the thumbnail container, not rootView. Code that uses NodeHolder's container on
         * this holder therefore works on the thumbnail area rather than the whole row.
         */
        @Override
        public ViewGroup getContainerView() {
            return thumbnailContainer;
        }
        
        public TextView getTitleText() {
            return titleText;
        }

		/**
		 * The NodeHolder entry point; it delegates to updateCheckState.
		 */
		@Override
		public void setChecked(boolean checked) {
			updateCheckState(checked);
		}

		/**
		 * The steps run in order inside one try. If the checkbox is null, the call throws at once
		 * and neither the thumbnail's visibility nor its tint changes. A tint is set only when
		 * checked, so unchecking leaves the previous tint in place.
		 */
		public void updateCheckState(boolean checked) {
			try {
				// 선택 상태를 체크 박스에 반영
				getCheckBox().setChecked(checked);
	
				// thumbnail을 체크 상태에 따라 실시간 제어
				AppUtils.toggleGone(getThumbnailImage(), checked);
	
				// 강조 색상 적용
				if (checked) {
					// The dark theme uses a fixed grey. The light theme uses the lavender colour
					// resource, read through the row's context.
					if (MyApp.settings.isDarkTheme()) {
						AppUtils.setIconTint(getThumbnailImage(), Color.parseColor("#FF909090"));
					} else {
						AppUtils.setIconTint(getThumbnailImage(), AppUtils.getColor(getRootView().getContext(), R.color.lavender));
					}
				}
		
			} catch (Exception e) { }
		}
		
	}
	
}
