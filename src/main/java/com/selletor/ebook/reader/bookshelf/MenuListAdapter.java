/*
 * Shows MenuData entries as rows and decides, row by row, whether each row can be tapped, from the
 * sync state and the download state. Two titles are read from resources when the adapter is built:
 * the cancel-download title and the hide-thumbnails title. A row is matched to them by comparing
 * its title without regard to case. When SyncManager asks for both sync types, the CONTENT and
 * MAGAZINE_SHELF sync states decide; otherwise the mIsSync flag, set by setIsSync, decides.
 * getView repeats the isEnabled rules to set the enabled state of the text, so the two must be
 * changed together.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selletor.ebook.reader.PBApplication;
import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.common.MGDownloadManager;
import com.selletor.ebook.reader.sync.SyncConfig;
import com.selletor.ebook.reader.sync.SyncManager;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter
{

    /**
     * Caches a row's child views in its tag so a reused row skips findViewById.
     */
    static class Holder
    {
        TextView title = null;
        TextView desc = null;
        View checkIcon = null;
    }

    // ---------------------------------------------------------------------
    // class fields
    // ---------------------------------------------------------------------
    private ArrayList<MenuData>         mDataList;
    private LayoutInflater              mInflater;
    private int                         mLayoutResourceId;
    private MenuData                    mCheckedData;
    /**
     * Replaced in the constructor with the resource string; compared with row titles in isEnabled
     * and getView.
     */
    private String  mCancelDownloadTitle = "";
    private MGDownloadManager           mDlmgr; 
    private String          shelf_func_title_hiding_thumbnails;
    private SyncManager   mSyncmgr;
    /**
     * Used only when SyncManager does not ask for both sync types.
     */
    private boolean mIsSync = false;


    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
    public MenuListAdapter(Context context, int resourceId, ArrayList<MenuData> items)
    {
        mLayoutResourceId = resourceId;
        // Keeps the caller's list itself, so addItem also adds to the list the caller passed in.
        mDataList = items;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The application context must be a PBApplication, or this cast throws.
        PBApplication pbApp = (PBApplication) context.getApplicationContext();
        mCancelDownloadTitle = pbApp.getResources().getString(R.string.shelf_func_cancel_batch_download);
        mDlmgr = pbApp.getDownloadManager();
        shelf_func_title_hiding_thumbnails = pbApp.getResources().getString(R.string.label_display_hide_from_shelf);
        mSyncmgr = pbApp.getSyncManager();
    }   // constructor


    // ---------------------------------------------------------------------
    // implements
    // ---------------------------------------------------------------------

    @Override
    public int getCount()
    {
        return mDataList.size();
    }   // function: getCount


    @Override
    public Object getItem(int position)
    {
        return null;
    }   // function: getItem


    @Override
    public long getItemId(int position)
    {
        // A row's id is its position, so ids change when rows are added.
        return position;
    }   // function: getItemId
    
    @Override
    public boolean isEnabled(int position) {
        
        // Example: while nothing is syncing, the cancel-download row is enabled only while the
        // download manager is downloading, and every other row is enabled. While syncing, only the
        // hide-thumbnails row is enabled.
        String ttitle = mDataList.get(position).getTitle();
        
        if(mSyncmgr.isRequestSyncBothSyncTypes()){
            if(!mSyncmgr.isSync(SyncConfig.SyncType.CONTENT)
                    && !mSyncmgr.isSync(SyncConfig.SyncType.MAGAZINE_SHELF)){
                // isEmpty guards against null titles; a row with a null or empty title matches
                // neither special title.
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(mCancelDownloadTitle) == 0){
                    return mDlmgr.isDownloading();
                }
                return true;
            } else {
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(shelf_func_title_hiding_thumbnails) == 0){
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            if(!isSync()){
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(mCancelDownloadTitle) == 0){
                    return mDlmgr.isDownloading();
                }
                return true;
            } else {
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(shelf_func_title_hiding_thumbnails) == 0){
                    return true;
                }else{
                    return false;
                }
            }
        }
    }   // function: isEnabled
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        Holder holder;
        if (view == null)
        {
            // Inflated with a null parent, so the list lays out the new row.
            view = mInflater.inflate(mLayoutResourceId, null);

            holder = new Holder();
            holder.title = (TextView) view.findViewById(R.id.shelf_func_title);
            holder.desc = (TextView) view.findViewById(R.id.shelf_func_desc);
            holder.checkIcon = view.findViewById(R.id.shelf_func_check);

            view.setTag(holder);
        }
        else
        {
            holder = (Holder) view.getTag();
        }

        holder.title.setText(mDataList.get(position).getTitle());
        String ttitle = mDataList.get(position).getTitle();
        
        // The same rules as isEnabled, applied to the text views so rows that cannot be tapped
        // also look disabled.
        if(mSyncmgr.isRequestSyncBothSyncTypes()){
            if(!mSyncmgr.isSync(SyncConfig.SyncType.CONTENT) && !mSyncmgr.isSync(SyncConfig.SyncType.MAGAZINE_SHELF) ){
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(mCancelDownloadTitle) == 0){
                    if(mDlmgr.isDownloading()){
                        Log.d("TRACE", "MenuListAdapter>>>>LOALING");
                        holder.title.setEnabled(true);
                        holder.desc.setEnabled(true);
                    } else {
                        Log.d("TRACE", "MenuListAdapter>>>>NONON LOALING");
                        holder.title.setEnabled(false);
                        holder.desc.setEnabled(false);
                    }
                }else {
                    holder.title.setEnabled(true);
                    holder.desc.setEnabled(true);
                }
            } else {
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(shelf_func_title_hiding_thumbnails) == 0){
                    holder.title.setEnabled(true);
                    holder.desc.setEnabled(true);
                } else {
                    holder.title.setEnabled(false);
                    holder.desc.setEnabled(false);
                }
            }
        }else{
            if(!isSync()){
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(mCancelDownloadTitle) == 0){
                    if(mDlmgr.isDownloading()){
                        Log.d("TRACE", "MenuListAdapter>>>>LOALING");
                        holder.title.setEnabled(true);
                        holder.desc.setEnabled(true);
                    } else {
                        Log.d("TRACE", "MenuListAdapter>>>>NONON LOALING");
                        holder.title.setEnabled(false);
                        holder.desc.setEnabled(false);
                    }
                }else {
                    holder.title.setEnabled(true);
                    holder.desc.setEnabled(true);
                }
            } else {
                if(!TextUtils.isEmpty(ttitle) && ttitle.compareToIgnoreCase(shelf_func_title_hiding_thumbnails) == 0){
                    holder.title.setEnabled(true);
                    holder.desc.setEnabled(true);
                } else {
                    holder.title.setEnabled(false);
                    holder.desc.setEnabled(false);
                    
                }
            }
        }
        

        holder.desc.setText(mDataList.get(position).getDescription());

        // The check icon is removed from the layout, not just hidden, when the entry is unchecked.
        holder.checkIcon.setVisibility(mDataList.get(position).isChecked() ? View.VISIBLE : View.GONE);

        return view;
    }   // function: getView


    // ---------------------------------------------------------------------
    // functions
    // ---------------------------------------------------------------------
    public void addItem(MenuData data)
    {
        // Does not notify the list; the caller must call notifyDataSetChanged, for example through
        // MenuView.update.
        mDataList.add(data);
    }   // function: addItem


    public boolean doAction(int position)
    {
        // A position out of range, or an entry without a listener, returns true without doing
        // anything.
        if (position >= 0 && position < mDataList.size())
        {
            MenuData.OnActionListener listener = mDataList.get(position).getOnActionListener();

            if (listener != null)
            {
                return listener.onAction();
            }
        }

        return true;
    }   // function: doAction


    /**
     * check specified item
     * 
     * @param data
     *            item to check
     */
    public void check(MenuData data)
    {
        // An entry not in the list is ignored, and the current check stays as it was.
        if (mDataList.indexOf(data) == -1)
            return;

        // Unchecking the previous entry first keeps at most one entry checked.
        if (mCheckedData != null)
        {
            mCheckedData.setChecked(false);
        }

        if (data != null)
        {
            data.setChecked(true);
        }

        mCheckedData = data;

        // Redraws the rows so the check icon moves to the new entry.
        notifyDataSetChanged();
    }   // function: check

    public boolean isSync() {
        return mIsSync;
    }

    public void setIsSync(boolean mIsSync) {
        this.mIsSync = mIsSync;
    }
}   // class
