/*
 * Builds and runs a settings screen inside this activity from an XML preference resource. onCreate
 * picks a staging or a normal resource, createPreferenceHierarchy parses it into a tree of
 * preference objects, and the root screen pushes its list view onto a FrameLayout. Navigation is a
 * stack kept in mViewHistory: increaseView and decreaseView swap the single visible child, and the
 * back key pops the stack while it holds two or more views. Behaviour comes from process tags
 * attached to plain Preference items: pre-processes run while parsing, click processes run when a
 * row is tapped, and observe processes run when the account manager notifies the owning screen.
 * onDestroy tears the tree down, unregistering observers and clearing process lists.
 */
package com.selletor.ebook.reader.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.nfbookreader.epub.Utils;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;
import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.MGAccountManager;
import com.selletor.ebook.reader.common.MGDialogManager;
import com.selletor.ebook.reader.common.MGPurchaseContentsManager;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.main.MainActivity;
import com.selletor.ebook.reader.store.StoreViewBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The MainActivity callbacks are empty here except checkBackKeyNeed, which onKeyDown also uses to
 * decide whether the back key pops a view.
 */
public class SettingActivity extends CustomActivity
                             implements  MainActivity.MainActivityInterface
{	
	/**
	 * Tag used only by printExceptionError; the other log calls pass "PUBLIS" or "DebugDump"
	 * directly.
	 */
	final String LOGTAG = "SettingActivity";

	/**
	 * Extra key under which launchIntent puts a process tag's android:title into the intent it
	 * starts.
	 */
	static final String SETTING_TITLE = "title";

	/**
	 * Process kinds returned by getType: pre-processes run once inside setProcessor, click
	 * processes run from onClick through playProcessor, and observe processes run from
	 * PublisPreferenceScreen.update.
	 */
	private static final int PREFERENCE_PROCESSTYPE_PRE_PROCESS = 1;
	private static final int PREFERENCE_PROCESSTYPE_ONCLICK_PROCESS = 2;
	private static final int PREFERENCE_PROCESSTYPE_OBSERVE_PROCESS = 3;

    /** コンテンツ領域 */
    private FrameLayout  mBaseLayout              = null;

    /** Topのリスト */
    private PublisPreferenceScreen  mTopPreference      = null;

    /** WindowManager.LayoutParams */
    private final WindowManager.LayoutParams mBaseLayoutParams = null;

    /** WindowManager */
    private final WindowManager  mWindowManager  = null;
    
    /** アクティビティ内部表画遷移リスト */
    private ArrayList<View> mViewHistory         = null;
    
    /**
     * Row view types for the list adapter. They run from 0 to 3 so each stays below
     * SettingActivityViewType_MaxCount, which getViewTypeCount reports as 4; a new type must be
     * inserted before MaxCount.
     */
    private static final int SettingActivityViewType_PreferenceItem = 0;
    private static final int SettingActivityViewType_PreferenceCategory = SettingActivityViewType_PreferenceItem+1;
    private static final int SettingActivityViewType_PreferenceCheckbox = SettingActivityViewType_PreferenceCategory+1;
    private static final int SettingActivityViewType_PreferencePurchaseHistory = SettingActivityViewType_PreferenceCheckbox+1;
    private static final int SettingActivityViewType_MaxCount = SettingActivityViewType_PreferencePurchaseHistory+1;
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        // 自動OOM処理を即無効
        this.disableOutOfMemoryErrorHandle();
        
		// The history must exist before the root screen's showView runs, because showView pushes
		// onto it.
		this.mViewHistory = new ArrayList<View>();
		
        // 表示領域作成
        this.mBaseLayout = new FrameLayout(this);
        
        // The staging and development server configs load preference_stg; every other config loads
        // preference.
        switch(SLIM_CONFIG.CONFIG_SERVER_CONNECTION){
		case STAGING_SERVER:
		case DEV_SERVER:
			this.mTopPreference = createPreferenceHierarchy(R.xml.preference_stg);
			break;

		default:
			this.mTopPreference = createPreferenceHierarchy(R.xml.preference) ;
        }

        // A null root means the XML had no PreferenceScreen, or parsing stopped before the first
        // one was read. Nothing could be shown without it.
        if (this.mTopPreference == null) {
        	throw new NullPointerException("mTopPreference is null.");
        }
        
        // The base layout becomes the content first; showView then adds the root list into it as
        // the first history entry.
        this.setContentView(this.mBaseLayout);
        
        this.mTopPreference.showView();
        
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean eventConsumed = false;
        // 戻るキー
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
        	// With two or more views on the stack, the back key pops one level and is consumed.
        	// With only the root list, the key goes to the superclass.
        	if( this.checkBackKeyNeed() == true ) {
            	this.decreaseView();
                eventConsumed = true;
        	} else {
        		eventConsumed = super.onKeyDown(keyCode, event);
        	}
            break;
        default:
            eventConsumed = super.onKeyDown(keyCode, event);
        	break;
        }
        
        return eventConsumed;

    }
    
    @Override
    public void onResume()
    {
    	// Records the settings tab as the last activity shown, in a static field of MainActivity.
    	MainActivity.mLastActivityID = R.id.main_setting;
    	
    	// Debug builds only: copies the app database from the data directory to the root of
    	// external storage, but only when that storage is writable and the file exists. The
    	// success line is logged whenever no exception is thrown, including when nothing was
    	// copied.
    	if(Utils.isDebugging()) {
	        // Copy the database file to external storage for debugging
	        try {
	            File sd = Environment.getExternalStorageDirectory();
	            File data = Environment.getDataDirectory();
	            FileChannel source=null;
	            FileChannel destination=null;
	            String currentDBPath = "//data//com.selletor.ebook.reader//databases//publis_database.db";
	            String backupDBPath = "/publis_database.db";
	            File currentDB = new File(data, currentDBPath);
	            File backupDB = new File(sd, backupDBPath);
	            if (sd.canWrite()) {
	                if (currentDB.exists()) {
	                    source = new FileInputStream(currentDB).getChannel();
	                    try {
	                        destination = new FileOutputStream(backupDB).getChannel();
	                        // transferFrom copies source.size() bytes starting at position 0 into
	                        // the newly opened output file.
	                        destination.transferFrom(source, 0, source.size());
	                    } finally {
	                        source.close();
	                        if (destination != null) {
	                            destination.close();
	                        }
	                    }
	                }
	            }
	            Log.d("DebugDump", "Dump db successfully!");
	        } catch (Exception e) {
	            Log.d("DebugDump", "Dump db failed!");
	            e.printStackTrace();
	        }
    	}
    	// The top of the stack is the last child. With no children, getChildAt(-1) returns null
    	// and the instanceof test fails, so only a PurchaseHistoryView on top receives onResume.
    	View v = this.mBaseLayout.getChildAt(this.mBaseLayout.getChildCount()-1);
    	if(v instanceof PurchaseHistoryView) {
    		((PurchaseHistoryView)v).onResume();
    	}
		super.onResume();
    }
    @Override
    public void onStop()
    {
    	// Forwards the stop to a PurchaseHistoryView on top, the same way onResume does.
    	View v = this.mBaseLayout.getChildAt(this.mBaseLayout.getChildCount()-1);
    	if(v instanceof PurchaseHistoryView) {
    		((PurchaseHistoryView)v).onStop();
    	}
		super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        Log.i("PUBLIS", "SettingActivityIN onDestroy()");
        
        super.onDestroy();
        
        // After the superclass destroy, the whole tree is torn down: screens unregister from the
        // account manager, and every preference's process list is cleared.
        this.mTopPreference.finish();
        this.mTopPreference = null;
        
        Log.i("PUBLIS", "SettingActivityOUT onDestroy()");
    }
    
    @Override
    public void onReset() {
    	
    }

    /**
     * Pushes a view. The current top is removed from the base layout and nextView is added, so the
     * FrameLayout only ever holds the top view. For the first push preView is null, so nothing is
     * removed.
     */
    private void increaseView(View nextView) {
    	
    	View preView = null;
    	final int numView = this.mViewHistory.size();
    	if( numView > 0 ) {
        	preView = this.mViewHistory.get(numView-1);
    	}
    	
    	this.setInternalContentView(preView, nextView);
    	
    	this.mViewHistory.add(nextView);
        
    }
    
    /**
     * Pops one level, but only when at least two views are stacked, so the root list always stays.
     * If the top view is a PurchaseHistoryView that reports it still needs the back key, the key
     * is handed to it and the stack is left unchanged.
     */
    private void decreaseView() {
    	
    	final int numView = this.mViewHistory.size();
    	
    	if( numView > 1 ) {
    		View preView   = null;
    		View delView   = this.mViewHistory.get(numView-1);
    		
        	if( this.checkCurrentViewBackKeyNeeded(delView) == true ) {
        		
        		// 次の画面で戻るキーを処理
        		this.invokeCurrentViewOnBackKey(delView);
        		
        	} else {
	    		if( numView >= 2 ) {
	    			preView = this.mViewHistory.get(numView-2);
	    		}

		        // The popped view is taken out of the layout and the one below is put back, then
		        // the popped view leaves the history list.
		        this.setInternalContentView(delView, preView);				
		    	this.mViewHistory.remove(delView);
    		}

    	}
    	
    }
    
    /**
     * Either argument may be null: a null preView removes nothing, and a null nextView adds
     * nothing.
     */
    private void setInternalContentView(View preView, View nextView) {
    	final FrameLayout layout = this.mBaseLayout;
    	
    	if( preView != null ) {
    		layout.removeView(preView);
    	}
    	if( nextView != null ) {
    		layout.addView(nextView);
    	}
    	
    }
    
    /**
     * Only a PurchaseHistoryView can claim the back key. Any other view returns false, so
     * decreaseView pops it.
     */
    private boolean checkCurrentViewBackKeyNeeded(View currentView) {

    	boolean backKeyNeeded = false;		// default value
    	
    	if( this.isExtendedPublisView(currentView) == true ) {
    		backKeyNeeded = ((PurchaseHistoryView)currentView).checkBackKeyNeeded();
    	} 

    	return backKeyNeeded;
    	
    }
    
    /**
     * The caller must have checked checkCurrentViewBackKeyNeeded first, because this cast fails
     * for other view types.
     */
    private void invokeCurrentViewOnBackKey(View currentView) {
    	((PurchaseHistoryView)currentView).onBackKey();    	
    }

    /**
     * Walks the XML with a pull parser. parentArray is a stack of open PreferenceScreen elements,
     * and parentScreen is its top. Every start tag becomes a preference added to the current
     * screen; a PreferenceScreen start tag also pushes itself onto the stack.
     */
    private PublisPreferenceScreen createPreferenceHierarchy(int resId)
    {
        XmlResourceParser parser = this.getResources().getXml(resId);
        
        ArrayList<PublisPreferenceScreen> parentArray = new ArrayList<SettingActivity.PublisPreferenceScreen>();
        
        PublisPreferenceScreen parentScreen = null;
        
        try {
            int type  = 0;
            String tagName = null;
            PublisPreference pref = null;
            
            while (true) {
                type = parser.next();
                // getName is read on every event but is only used for start and end tags, where it
                // is set.
                tagName = parser.getName();
                
                if (type == XmlResourceParser.END_DOCUMENT) {
                    break;
                }
                
                if (type == XmlResourceParser.START_TAG) {
                    // createPreference must run before addPreference. For a Preference tag it
                    // consumes the child process tags up to the matching end tag, and
                    // addPreference needs those processors in place to register observers.
                    pref = this.createPreference(parser);
                    
                    if (tagName.equals("PreferenceScreen")) {
                        parentArray.add((PublisPreferenceScreen)pref);
                        if (parentScreen != null) {
                            parentScreen.addPreference(pref);
                        }
                        parentScreen = (PublisPreferenceScreen)pref;
                    } else {
                        if (parentScreen != null) {
                            parentScreen.addPreference(pref);
                        }
                        
                    }
                } else if (type == XmlResourceParser.END_TAG) {
                    // Example: screen A containing screen B. After B's end tag the stack is [A]
                    // and parentScreen goes back to A. After A's end tag the stack is empty and
                    // parentScreen stays A, which is the value returned.
                    if (tagName.equals("PreferenceScreen")) {
                        parentArray.remove(parentArray.size() - 1);
                        int retNum = parentArray.size();
                        if (retNum > 0) {
                            parentScreen = parentArray.get(retNum - 1);
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Log.w("PUBLIS", "XmlPullParserException :" + e.getMessage());
        } catch (IOException e) {
            Log.w("PUBLIS", "IOException :" + e.getMessage());
        } finally {
            // The parser is closed on every path, including after a caught exception.
            parser.close();
        }
        
        return parentScreen;
    }
    
    /**
     * Maps a tag to a preference class by prefixing "Publis"; for example, CheckBoxPreference
     * becomes PublisCheckBoxPreference. Any other tag, including a process tag that is not inside
     * a plain Preference, throws IOException, which createPreferenceHierarchy catches and treats
     * as the end of parsing.
     */
    private PublisPreference createPreference(XmlResourceParser parser) throws IOException
    {
        AttributeSet attr = Xml.asAttributeSet(parser);
        attr.getAttributeCount();
        
        String tagName = "Publis" + parser.getName();

        PublisPreference pref = null;
        
        if (tagName.equals("PublisPreferenceScreen")) {
            // The AttributeSet reads from the parser's current tag, so each constructor reads its
            // attributes immediately, before the parser moves on.
            pref = new PublisPreferenceScreen(this, attr);
        } else if (tagName.equals("PublisPreference")) {
            pref = new PublisPreference(this, attr);
            // Only plain Preference tags have their process children read. Nested tags of other
            // types are seen by createPreferenceHierarchy's loop.
            this.createPreferenceData(parser, pref);
        } else if (tagName.equals("PublisPreferenceCategory")) {
            pref = new PublisPreferenceCategory(this, attr);
        } else if (tagName.equals("PublisCheckBoxPreference")) {
            pref = new PublisPreferenceCheckBox(this, attr);
        } else if (tagName.equals("PublisPurchaseHistoryScreen")) {
            pref = new PublisPurchaseHistoryScreen(this, attr);
        }
        
        if (pref == null) {
            throw new IOException("Can't create" + tagName);
        }
        
        return pref;
    }

    /**
     * Reads the child tags of the current start tag until its matching end tag. This leaves the
     * parser on that end tag, so createPreferenceHierarchy's loop never sees it. Each process tag
     * picks a processor class by its android:process value.
     */
    private void createPreferenceData(XmlResourceParser parser, PublisPreference preference) {
        
        try {
            if (parser.getEventType() == XmlResourceParser.START_TAG) {
                int typeChild = 0;
                String name  = parser.getName();
                String rootTag    = name;
                String tagName     = null;
                PublisPreferenceProcessInterface processor = null;
               
                for (;;) {
                    
                    typeChild = parser.next();
                    
                    tagName = parser.getName();
                    
                    if (typeChild == XmlResourceParser.START_TAG) {
                        if (tagName.equals("process")) {
                           
                            // The process kind comes from android:process. The chosen processor's
                            // constructor reads the same tag's other attributes.
                            TypedArray processAttr = this.obtainStyledAttributes(Xml.asAttributeSet(parser), 
                                                                                           new int[]{android.R.attr.process});
                            
                            String process = processAttr.getString(0);
                            
                            // A process tag without this attribute aborts with
                            // Resources.NotFoundException, which this method does not catch.
                            if (process == null) {
                                throw new Resources.NotFoundException("\"process\"tag must have \"process\" attribute");
                            }
                           
                            if (process.equals("intent")) {
                                processor = new launchIntent(this, Xml.asAttributeSet(parser));
                            } else if (process.equals("initializeSetting")) {
                                processor = new initializeSetting(this, Xml.asAttributeSet(parser));
                            } else if (process.equals("get_version_number")) {
                                processor = new getVersionNumber(this, Xml.asAttributeSet(parser));
                            } else if (process.equals("checkaccountavailable")) {
                                processor = new checkAccountAvailable(this, Xml.asAttributeSet(parser));
                            } else if (process.equals("observeaccount")) {
                                processor = new observeAccount(this, Xml.asAttributeSet(parser));
                            } else {
                                Log.w("PUBLIS", "Invalid \"process\" attribute found");
                                // continue skips setProcessor, so an unknown kind adds nothing and
                                // the loop moves on toward the end tag.
                                continue;
                            }
                            // setProcessor runs pre-processes at once, so getVersionNumber and
                            // checkAccountAvailable act on the preference while the XML is still
                            // being read.
                            preference.setProcessor(processor);
                        } 
                        
                    } else if (typeChild == XmlResourceParser.END_TAG) {
                        // The loop ends at the first end tag carrying the root's name. A process
                        // tag's own end tag has a different name, so it does not stop the loop.
                        if (rootTag.equals(parser.getName())) {
                            break;
                        }
                    }
                }
            }
        } catch (XmlPullParserException xpe) {
        	// Parse errors are only logged. The preference keeps whatever processors were set
        	// before the error.
        	printExceptionError(xpe);

        } catch (IOException ioe) {
        	printExceptionError(ioe);
        }
    }
    
    /**
     * Marks views that have their own resume, stop and back-key handling, which this activity
     * forwards to them.
     */
    private boolean isExtendedPublisView(View view) {
    	return (view instanceof PurchaseHistoryView);    	
    }

/**
 * Shared contract for process tags. getType decides when process runs, and a true return asks for
 * a list refresh, which only PublisPreferenceScreen.update checks.
 */
private interface PublisPreferenceProcessInterface {
	int getType();
	boolean process(PublisPreference pref, Object data);
}

private abstract class PreProcess implements PublisPreferenceProcessInterface {
	@Override
	public int getType() {
		return PREFERENCE_PROCESSTYPE_PRE_PROCESS;
	}
}

private abstract class OnClickProcess implements PublisPreferenceProcessInterface {
	@Override
	public int getType() {
		return PREFERENCE_PROCESSTYPE_ONCLICK_PROCESS;
	}
}

/**
 * Observe processes also name the class they listen to. The screen compares this Class with the
 * notifying observable's exact class, so a subclass would not match.
 */
private abstract class ObserveProcess implements PublisPreferenceProcessInterface {
	@Override
	public int getType() {
		return PREFERENCE_PROCESSTYPE_OBSERVE_PROCESS;
	}
	abstract public Class<?> getObserveTarget();
}    

	/**
	 * Base list item. It holds a title, a key, an enabled flag and its non-pre processes, and
	 * builds its own row. Rows are rebuilt on every adapter getView, so title or enabled changes
	 * appear once the list redraws.
	 */
	private class PublisPreference {

		/**
		 * Resource id taken from android:key, and 0 when the attribute is missing. The checkbox
		 * subclass uses it as the key into PublisPreferenceManager.
		 */
		int mKey;
		
		Context mContext = null;
		
		String mTitle = null;
		 
		/**
		 * Holds only click and observe processes, since pre-processes are run and dropped by
		 * setProcessor. finish sets it to null.
		 */
		ArrayList<PublisPreferenceProcessInterface> mProcessList = new ArrayList<PublisPreferenceProcessInterface>();
		
		int mBackgroundResId      = 0;
		
		boolean mEnabled         = true;
		
		/**
		 * Subclass constructors overwrite this to choose the adapter row type.
		 */
		protected int mViewType = SettingActivityViewType_PreferenceItem;
		
	    public PublisPreference(Context context, AttributeSet attr) {
	    	
	    	this.mContext = context;
	    	
			// Attributes are read here because attr reflects the parser's current tag only until
			// it advances.
			this.setAttributes(context, attr);
	    }
	    
	    public int getKey() {
	    	return this.mKey;
	    }
	    
	    public String getTitle() {
	    	return this.mTitle;
	    }
	    
	    public int getViewType(){
	    	return this.mViewType;
	    }
	    
	    public void setTitle(String title) {
			this.mTitle = title;
	    }
	    
	    // Pre-processes run immediately; the others are kept for later
	    public void setProcessor(PublisPreferenceProcessInterface processor) {
	    	if (processor.getType() == PREFERENCE_PROCESSTYPE_PRE_PROCESS) {
	    		((PreProcess)processor).process(this, null);
	    	} else {
	    		this.mProcessList.add(processor);
	    	}
	    }
	    
	    /**
	     * Runs each stored processor of the given type, in the order added, with null data.
	     */
	    protected void playProcessor(int processType) {
	    	for (final PublisPreferenceProcessInterface process : this.mProcessList) {
	    		if (process.getType() == processType) {
	    			process.process(this, null);
	    		}
	    	}
	    }
	    
	    public int getProcessorCount() {
	    	return this.mProcessList.size();
	    }
	    
	    public PublisPreferenceProcessInterface getProcessor(int index) {
	    	return this.mProcessList.get(index);
	    }
	    
	    public void setEnabled(boolean enabled) {
	    	this.mEnabled = enabled;
	    }
	    
	    public boolean getEnabled() {
	    	return this.mEnabled;
	    }
	    
	    public View getView() {
	    	   View view = this.getView(R.layout.setting_preference);

			// The layout's own background is replaced only when a positive resource id has been
			// set.
			if (this.mBackgroundResId > 0) {
				view.setBackgroundResource(this.mBackgroundResId);
			}
	    	
	    	return view;
	    }
	    
	    /**
	     * Inflates with no parent. The title is set only if the layout contains pref_title.
	     * Disabled items get the setting_disable text colour; enabled items keep the layout's
	     * colour.
	     */
	    protected View getView(int resId) {
	    	View view = ((LayoutInflater)this.mContext
	    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					resId, null);

			String title = this.getTitle();
			if (title != null) {
				TextView textView = (TextView) view
						.findViewById(R.id.pref_title);
				if (textView != null) {
					textView.setText(title);
					if (this.getEnabled() == false) {
						textView
								.setTextColor(SettingActivity.this
										.getResources()
										.getColor(
												R.color.setting_disable));
					}
				}
			}
	    	
	    	return view;
	    }
	    
	    public void onClick(View view) {
	    	// The default tap runs click processes, such as launching an intent or showing the
	    	// reset dialog.
	    	this.playProcessor(PREFERENCE_PROCESSTYPE_ONCLICK_PROCESS);
	    }
	    
	    private void setAttributes(Context context, AttributeSet attr) {
	    	// obtainStyledAttributes returns values in the order of the requested array, so index
	    	// 0 is android:title and index 1 is android:key. getIndex yields only the indices of
	    	// attributes present on the tag.
	    	int[] settingPreference = new int[] {
					android.R.attr.title,
			        android.R.attr.key
			};
	    	
	    	TypedArray a  = context.obtainStyledAttributes(attr, settingPreference);
	    	
	    	final int num = a.getIndexCount();
	    	
	    	for (int i = 0 ; i < num ; i++) {
	    		final int id = a.getIndex(i);
	    		
	    		switch (id) {
	    		
	    		case 0 :
	    			this.mTitle = a.getString(id);
	    			break;
	    			
	    		case 1 :
	    			// The key must be a resource reference; getResourceId gives 0 otherwise.
	    			this.mKey = a.getResourceId(id, 0);
	    			break;
	    		
	    		default:
	    			break;
	    		}
	    	}
	    }

	    /**
	     * After this the preference can no longer run or list processors. Only the owning screen's
	     * finish calls it.
	     */
	    public void finish() {
	    	this.mProcessList.clear();
	    	this.mProcessList = null;
	    }
	}
	
	/**
	 * Checkbox row whose checked state lives in PublisPreferenceManager under mKey, stored as the
	 * Integer 1 or 0.
	 */
	private class PublisPreferenceCheckBox extends PublisPreference {
	    
	    private boolean mIsChecked = false;
	    
	    public PublisPreferenceCheckBox(Context context, AttributeSet attr) {
	    	super(context, attr);

	    	// onClick overwrites this before getCheckedValue reads it.
	    	this.mIsChecked = true;
	    	this.mViewType = SettingActivityViewType_PreferenceCheckbox;
	    }

	    @Override
	    public View getView() {

	    	View view = this.getView(R.layout.setting_preference);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewGroup viewGroup = (ViewGroup) view
					.findViewById(R.id.pref_widget_frame);
			if (viewGroup != null) {
				// The checkbox widget is inflated into the row's widget frame, if the row layout
				// has one.
				inflater.inflate(
						R.layout.setting_preference_checkbox, viewGroup);
			}

			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.preference_checkbox);

			// The stored value must be an Integer; any nonzero value shows as checked.
			checkBox.setChecked(((Integer) PublisPreferenceManager.getInstance()
					.getPreferenceValue(this.getKey())).intValue() == 0 ? false : true);
	    	
	    	return view;
	    }
	    
	    private Integer getCheckedValue() {
	    	return mIsChecked == true ? Integer.valueOf(1) : Integer.valueOf(0);
	    }
	    
	    @Override
	    public void onClick(View view) {

	    	// Toggles from the stored value rather than the field. Stored 0 makes mIsChecked true
	    	// and writes 1; stored 1 (or any nonzero value) makes it false and writes 0.
	    	this.mIsChecked = ((Integer) PublisPreferenceManager.getInstance()
					.getPreferenceValue(this.getKey())).intValue() == 0 ? true : false;

			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.preference_checkbox);

			if (checkBox != null) {
				// The row's CheckBox is updated directly, so the change shows without a list
				// refresh.
				checkBox.setChecked(this.mIsChecked);
			}

	    	PublisPreferenceManager.getInstance().setPreferenceValue(this.getKey(),
	    			this.getCheckedValue());

	    	PublisPreferenceManager.getInstance().commit();
	    }
	}

	/**
	 * Section header row. The adapter's isEnabled returns false for it, so it cannot be tapped.
	 */
	private class PublisPreferenceCategory extends PublisPreference {
	    
	    public PublisPreferenceCategory(Context context, AttributeSet attr) {
			super(context, attr);
			this.mViewType = SettingActivityViewType_PreferenceCategory;
		}
	    
	    @Override
	    public View getView() {
	    	
			return this.getView(R.layout.setting_preference_category);
		}
	}
	
	/**
	 * Row that, when tapped, pushes a new PurchaseHistoryView onto the history stack.
	 */
	private class PublisPurchaseHistoryScreen extends PublisPreference {
		private final View mProgBar = null;
		private final ListView mHistoryListView = null;
		private final TextView mErrorTextView   = null;
		private final MGPurchaseContentsManager mCmgr;

		public PublisPurchaseHistoryScreen(Context context, AttributeSet attr) {
			super(context, attr);
			// The application object must be a PBApplication, or this cast fails.
			PBApplication pbApp = (PBApplication)getApplication();
			this.mCmgr = pbApp.getContentsManager();
			this.mViewType = SettingActivityViewType_PreferencePurchaseHistory;
		}

		@Override
		public void onClick(View view) {
			this.showView();
		}

		/**
		 * Each tap builds a fresh view, wires it to the application's managers and a
		 * StoreViewBuilder info object, then pushes it. While it is on top, onResume, onStop and
		 * the back key are forwarded to it.
		 */
		private boolean showView() { 
			PurchaseHistoryView historyView 
				= new PurchaseHistoryView(mContext);
			PBApplication pbApp = (PBApplication)getApplication();
			historyView.setManager(
					pbApp.getContentsManager(),
					pbApp.getDatabaseManager(),
					pbApp.getFileManager(),
					pbApp.getDownloadServiceManager(),
					pbApp.getSyncManager());
	
			StoreViewBuilder.BuildViewInfo buildInfo = new StoreViewBuilder.BuildViewInfo(
					mContext,
					pbApp.getDownloadManager(),
					pbApp.getFileManager(),
					pbApp.getDatabaseManager(),
					pbApp.getContentsManager(),
					pbApp.getDownloadServiceManager(),
					pbApp.getTaskManager(),
					pbApp.getNetworkConnection(),
					pbApp.getSyncManager()
				);
			historyView.setBuildViewInfoSkelton(buildInfo);
			SettingActivity.this.increaseView(historyView);
			return true;
		}
	}
	
	/**
	 * A screen is both a row in its parent and, when opened, a full list of its own children. It
	 * observes the account manager when a child has an observe process, and re-runs those
	 * processes on each notification.
	 */
	protected class PublisPreferenceScreen extends PublisPreference
		implements AdapterView.OnItemClickListener, Observer {
	    
		final private PublisPreferenceListAdapter mListAdapter;
		/**
		 * The Handler binds to the looper of the thread that builds the screen, which is
		 * onCreate's thread here, so update's work always runs on that thread.
		 */
		private Handler mHandler = new Handler();
		
		/**
		 * Observables this screen registered with, kept so finish can unregister from each.
		 */
		private ArrayList<Observable> mObserveTargets = new ArrayList<Observable>();
		
		public PublisPreferenceScreen(Context context, AttributeSet attr) {
			super(context, attr);
			
			this.mListAdapter = new PublisPreferenceListAdapter(context);
			this.mViewType    = SettingActivityViewType_PreferenceItem;
			
		}
	    
	    // Registers this screen as an observer of the account manager if a child needs it
	    public void addPreference(PublisPreference preference) {
	    	this.mListAdapter.add(preference);
	    	
	    	// Only processors already set on the child count here, so the child must be fully
	    	// parsed first. One entry is added per matching processor, while java.util.Observable
	    	// ignores a repeated addObserver of the same observer.
	    	final int num = preference.getProcessorCount();
	    	for (int i = 0 ; i < num ; i++) {
	    		final PublisPreferenceProcessInterface intf = preference.getProcessor(i);
	    		
	    		if (intf.getType() == PREFERENCE_PROCESSTYPE_OBSERVE_PROCESS) {
	    			final ObserveProcess observeProc = (ObserveProcess)intf;
	    			if (observeProc.getObserveTarget() == MGAccountManager.class) {
						final PBApplication app = ((PBApplication) ((SettingActivity) mContext)
								.getApplication());
						this.mObserveTargets.add(app.getAccountManager());
            			app.getAccountManager().addObserver(this);
	    			}
	    		}
	    	}
	    }
	    
	    @Override
	    public void update(final Observable observable, final Object data) {
	    	
	    	// The scan runs later on the handler's thread. Every direct child's observe process
	    	// whose target equals the notifying object's class runs with the notification data,
	    	// and the list redraws once if any of them returned true.
	    	this.mHandler.post(
	    			new Runnable() {
	    				@Override
	    				public void run() {
	    					final int numItem = mListAdapter.getCount();
			    	
	    					boolean needListDataUpdate = false;
	    	
	    					for (int i = 0 ; i < numItem ; i++) {
	    						final PublisPreference pref = mListAdapter.getItem(i);
			    	
	    						final int num = pref.getProcessorCount();
	    						for (int j = 0 ; j < num ; j++) {
	    							final PublisPreferenceProcessInterface intf = pref.getProcessor(j);
	    							if ((intf.getType() == PREFERENCE_PROCESSTYPE_OBSERVE_PROCESS)
	    							&&  (((ObserveProcess)intf).getObserveTarget() == observable.getClass())) {
	    								if (intf.process(pref, data) == true) {
	    									needListDataUpdate = true;
	    								}
	    							}
	    						}
	    					}

							if (needListDataUpdate == true) {
								mListAdapter.notifyDataSetChanged();
							}
	    				}
	    			}
				);
	    }
	    
	    /**
	     * Adapter over this screen's direct children, shared by every list shown for this screen.
	     */
	    public BaseAdapter getRootAdapter() {
	    	return this.mListAdapter;
	    }
	    
        @Override
        public View getView() {

        	final View view = this.getView(R.layout.setting_preference);
			final LinearLayout frame = (LinearLayout) view
					.findViewById(R.id.pref_widget_frame);

			if (frame != null) {
				// A screen row shows an arrow image in its widget frame, marking it as one that
				// opens a further page.
				final ImageView imageView = new ImageView(mContext);

				imageView.setBackgroundResource(R.drawable.productslist_arrow);
				frame.addView(imageView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
	    	
	    	return view;
	    }
	    
	    @Override
	    public void onClick(View view) {
	    	this.showView();
	    }
	    
	    /**
	     * Builds a page: inflates the screen layout, sets the header title, adds a new ListView
	     * into setting_preference_contents backed by this screen's adapter, and pushes the page.
	     * It returns false only if inflation yields null; missing inner views throw instead.
	     */
	    protected boolean showView() {
        	
        	boolean opened = true;
        	
	        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // The root of setting_preference_screen must be a SizeChangeCatchableLinearLayout, or
	        // this cast fails.
	        SizeChangeCatchableLinearLayout view = (SizeChangeCatchableLinearLayout)inflater.inflate(R.layout.setting_preference_screen, null);

        	if (view == null) {
        		opened = false;
        	} else {
				TextView textView = (TextView) view
						.findViewById(android.R.id.title);

				if (textView != null) {
			    	textView.setText(this.getTitle());
				}

				FrameLayout frame = (FrameLayout) view
						.findViewById(R.id.setting_preference_contents);
				if (frame == null) {
					throw new RuntimeException(
							"PublisPreferenceScreen : showView() couldn't find \"setting_preference_contents\"");
				}

				ListView listView = (ListView) inflater.inflate(
						R.layout.setting_listview, null);

				if (listView == null) {
		    		throw new RuntimeException("PublisPreferenceScreen : showView() couldn't inflate \"setting_listview\"");
		    	}

				frame.addView(listView);

				listView.setOnItemClickListener(this);
		    	listView.setAdapter(this.getRootAdapter());
		    	
		    	// The content frame takes focus so key input goes to the new page.
		    	frame.setFocusable(true);
		    	frame.setFocusableInTouchMode(true);
		    	frame.requestFocus();

		    	SettingActivity.this.increaseView(view);
	    	}

	    	return opened;
	    }

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
		    	// The row view is passed on because the checkbox's onClick looks for its CheckBox
		    	// inside it.
		    	PublisPreference preference = (PublisPreference)parent.getItemAtPosition(position);
		    	preference.onClick(view);
		}

		@Override
		public void finish() {
			
			// Teardown order: children first (nested screens cascade downward), then unregister
			// from every observable, then the base class clears this screen's own process list.
			final int numChild = this.mListAdapter.getCount();
			for (int i = 0; i < numChild; i++) {
				PublisPreference pref = this.mListAdapter.getItem(i);
				pref.finish();
			}
			
			final int numObserve = this.mObserveTargets.size();
			for (int i = 0; i < numObserve; i++) {
				final Observable target = this.mObserveTargets.get(i);
				target.deleteObserver(this);
			}
			this.mObserveTargets = null;
			
			this.mHandler = null;
			
			super.finish();
		}
		
	}
	
	/**
	 * Backs a screen's ListView with its child preferences, in the order they were added.
	 */
	private class PublisPreferenceListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;

		private final ArrayList<PublisPreference> mPrefArray;
		
		private final Context mContext;

		public PublisPreferenceListAdapter(Context context) {
			
			this.mInflater = LayoutInflater.from(context);
			this.mPrefArray = new ArrayList<PublisPreference>();

			this.mContext = context;
		}

		public void add(PublisPreference item) {
			this.mPrefArray.add(item);
		}

		@Override
		public int getCount() {
			return this.mPrefArray.size();
		}

		@Override
		public PublisPreference getItem(int position) {

			return this.mPrefArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the position.
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Each returned type must be below getViewTypeCount.
			return this.mPrefArray.get(position).getViewType();
		}
		
		@Override
		public int getViewTypeCount() {
			return SettingActivityViewType_MaxCount;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// convertView is ignored, so every call builds a fresh row from the preference and
			// picks up its current title and enabled state.
			PublisPreference pref = this.mPrefArray.get(position);
			return pref.getView();
		}

		@Override
		public boolean isEnabled(int position) {
			
			// Categories are never clickable. Other rows follow the preference's enabled flag,
			// which the account processes set.
			final PublisPreference prefWidget = this.mPrefArray.get(position);
			if (prefWidget instanceof PublisPreferenceCategory) {
				return false;
			}
			
			return prefWidget.getEnabled();
		}
	}

	/**
	 * Click process that starts an activity from an Intent built once from the process tag's
	 * attributes.
	 */
	private class launchIntent extends OnClickProcess {

        Intent mIntent = null;

        public launchIntent(Context context, AttributeSet attr) {
           
            this.mIntent = new Intent();
            
            TypedArray a = context.obtainStyledAttributes(attr, new int[] {
                android.R.attr.targetPackage,
                android.R.attr.data,
                android.R.attr.targetClass,
                android.R.attr.title,
                android.R.attr.targetActivity,
                android.R.attr.action
            });
            
            final int num = a.getIndexCount();
            
            for (int i = 0 ; i < num ; i++) {
                final int id = a.getIndex(i);
                // Every value is also read as a string, which serves as the fallback for data.
                final Serializable obj = a.getString(id);
                
                switch (id) {
                case 0 :
                    this.mIntent.setPackage((String)obj);
                    break;
                    
                case 1 :
                    // Example: android:data="@xml/foo" resolves to a positive resource id, which
                    // is stored as the Integer extra "data". A literal string has no resource id,
                    // so getResourceId returns -1 and the string is stored instead.
                    final int resId = a.getResourceId(id, -1);
                    this.mIntent.putExtra("data", resId <= 0 ? obj :Integer.valueOf(resId));
                    break;
                    
                case 2 :
                    // The class name is applied only if a package is already set on the intent;
                    // otherwise targetClass has no effect.
                    final String packageName = this.mIntent.getPackage();
                    if (packageName != null) {
                        this.mIntent.setClassName(packageName, (String)obj);
                    }
                    break;
                    
                case 3 :
                    this.mIntent.putExtra(SETTING_TITLE, (String)obj);
                    break;
                    
                case 5 :
                    this.mIntent.setAction((String)obj);
                    break;
                    
                default:
                    break;
                }
            }
        }
        
        @Override
        public boolean process(PublisPreference pref, Object Data) {
            
            // setFlags replaces any earlier flags with FLAG_ACTIVITY_SINGLE_TOP on every run, so a
            // matching activity already on top is reused rather than stacked.
            this.mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            SettingActivity.this.startActivity(this.mIntent);
            
            return true;
        }
    }
	
	/**
	 * Click process that asks for confirmation before resetting every stored preference value.
	 */
	private class initializeSetting extends OnClickProcess {

		Context mContext = null;

        public initializeSetting(Context context, AttributeSet attr) {
           
            this.mContext = context;
        }
        
        @Override
        public boolean process(PublisPreference pref, Object Data) {

            // アラートダイアログビルダ作成
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.mContext);
            
            // メーセージ追加
            dlgBuilder.setMessage(R.string.setting_initsetting_message);
    
            // ボタン設定
            // いいえ
            dlgBuilder.setNegativeButton(R.string.setting_initsetting_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            // はい
            dlgBuilder.setPositiveButton(R.string.setting_initsetting_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                	
                	final PublisPreferenceManager mgr = PublisPreferenceManager.getInstance();
                	if (mgr != null) {
                		mgr.initAllPreferenceValue();
                		
						// The completion toast is posted 300 ms later on the looper of the thread
						// running the dialog callback.
						new Handler().postDelayed(
								new Runnable() {
                                    @Override
                                    public void run() {
										Toast.makeText(
												initializeSetting.this.mContext,
												R.string.setting_initsetting_completed,
												Toast.LENGTH_SHORT).show();
									}
								}, 300);
                	}
                }
            });
    
            // Key events go through MGDialogManager's filter, and a true return consumes the key.
            dlgBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return MGDialogManager.filterDialogAvailableKeyCode(keyCode);    
                }
            });
            
            // ダイアログ表示
            AlertDialog receiptDlg = dlgBuilder.show();
            // The shown dialog is registered with MGDialogManager together with this context.
            MGDialogManager.registDialog(receiptDlg, this.mContext);
            
            return true;
        }
    }
	
	/**
	 * Pre-process that appends the installed version name to the preference title during parsing.
	 */
	private class getVersionNumber extends PreProcess {

        final String packageName;

        public getVersionNumber(Context context, AttributeSet attr) {
           
        	this.packageName = context.getPackageName();
        }
        
        // Appends the version name to the preference title
        @Override
        public boolean process(PublisPreference pref, Object Data) {
            
            try {
                final PackageInfo pInfo = getPackageManager().getPackageInfo(this.packageName, PackageManager.GET_META_DATA);
                
                final String basis = pref.getTitle();
                // Example: title T and version name V become "T V". A null title gives "null V",
                // because %s prints null as "null". If the lookup fails, the title is left
                // unchanged and true is still returned.
                pref.setTitle(String.format("%s %s", basis, pInfo.versionName));
                
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            return true;
        }
    }
	/**
	 * Pre-process that sets the enabled flag once, from whether an account exists while the XML is
	 * parsed. Later account changes are handled only by observeAccount.
	 */
	private class checkAccountAvailable extends PreProcess {

		String mPrefEnableCondition = null;

		public checkAccountAvailable(Context context, AttributeSet attr) {

			this.mPrefEnableCondition = getPrefEnableCondition(context,
					attr);
		}

		@Override
		public boolean process(PublisPreference pref, Object Data) {

			final PBApplication app = ((PBApplication) getApplication());
			final MGAccountManager mgr = app.getAccountManager();
			if (mgr.getAccount() == null) {
				setPrefEnableByAccountState(pref,
						this.mPrefEnableCondition, false);
			} else {
				setPrefEnableByAccountState(pref,
						this.mPrefEnableCondition, true);
			}

			return true;
		}
	}
	
	/**
	 * Observe process that re-applies the same enable rule whenever the account manager reports a
	 * sign-in or sign-out.
	 */
	private class observeAccount extends ObserveProcess {

		String mPrefEnableCondition = null;

		public observeAccount(Context context, AttributeSet attr) {

			this.mPrefEnableCondition = getPrefEnableCondition(context,
					attr);
		}

		// state 1: signed in, state 2: signed out
		@Override
		public boolean process(PublisPreference pref, Object data) {
			boolean update = false;

			// Non-Integer data returns false and does not refresh the list. Any Integer returns
			// true, even one matching neither state, in which case nothing changes.
			if (data instanceof Integer) {
				
				final int state = Integer.parseInt(data.toString());
				if (state == MGAccountManager.CHANGE_STATE_SIGNIN) {
					setPrefEnableByAccountState(pref,
							this.mPrefEnableCondition, true);
				} else if (state == MGAccountManager.CHANGE_STATE_SIGNOUT) {
					setPrefEnableByAccountState(pref,
							this.mPrefEnableCondition, false);
				}

				update = true;
			}

			return update;
		}

		@Override
		public Class<?> getObserveTarget() {
			return MGAccountManager.class;
		}
	}

	/**
	 * Returns the tag's android:data as a string, or null when absent. With a single requested
	 * attribute, index 0 is android:data.
	 */
	private String getPrefEnableCondition(Context context,
			AttributeSet attr) {

		String prefEnableCondition = null;

		final int[] attrFormat = new int[] { android.R.attr.data, };
		TypedArray a = context.obtainStyledAttributes(attr, attrFormat);

		final int num = a.getIndexCount();

		for (int i = 0; i < num; i++) {
			final int id = a.getIndex(i);

			switch (id) {
			case 0:
				prefEnableCondition = a.getString(id);
				break;

			default:
				break;
			}
		}

		return prefEnableCondition;
	}

	/**
	 * Rules: with no condition, the item is enabled only while signed in. "disable_if_signin"
	 * disables it while signed in and enables it otherwise. "disable_if_signout" disables it while
	 * signed out and enables it otherwise. Any other string leaves it enabled in both states.
	 */
	private void setPrefEnableByAccountState(PublisPreference pref,
			String prefEnableCondition, Boolean isSignIn) {
		if (prefEnableCondition == null) {
			pref.setEnabled(isSignIn);
		} else if (isSignIn == true) {
			if (prefEnableCondition.equals("disable_if_signin") == true) {
				pref.setEnabled(false);
			} else {
				pref.setEnabled(true);
			}
		} else {
			if (prefEnableCondition.equals("disable_if_signout") == true) {
				pref.setEnabled(false);
			} else {
				pref.setEnabled(true);
			}
		}
	}

	@Override
	public void onTabSwitched() {
	}

	@Override
	public void onSplashViewStateChanged(boolean viewHidden) {
	}
	
	@Override
	public boolean checkBackKeyNeed() {
		// True only while a page sits above the root list; the root list alone never allows the
		// back key to pop.
		return (this.mViewHistory.size() >= 2);
	}
	
	@Override
	public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface observer) {
		return false;
	}
	
	/**
	 * A null exception is ignored. A null message is logged as empty text after the class name.
	 */
	private void printExceptionError(final Exception ex) {
		if(ex != null) {
			Log.e(
					LOGTAG,
					ex.getClass().getName()+":"+(ex.getMessage() == null ? "" : ex.getMessage())
			);
			ex.printStackTrace();
		}
		
	}
}
