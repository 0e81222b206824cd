/*
 * A layout that holds the shelf menu list and passes work on to a MenuListAdapter. initView must
 * run after inflation and before any other method, since those methods use the adapter it creates.
 * Entries can be added with a key so callers can look them up later with getItem. Checking
 * entries, running actions and the sync flag are all handled by the adapter.
 */
package com.selletor.ebook.reader.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selletor.ebook.reader.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuView extends LinearLayout
{

    // ---------------------------------------------------------------------
    // fields
    // ---------------------------------------------------------------------
    private final HashMap<Object, MenuData> mMap = new HashMap<Object, MenuData>();
    private ListView mShelfFunctionList;

    private MenuListAdapter mAdapter;

    private Toast mToast;

    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------
    public MenuView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }   // constructor


    // ---------------------------------------------------------------------
    // functions
    // ---------------------------------------------------------------------
    public void initView(ArrayList<MenuData> itemList, AdapterView.OnItemClickListener listener)
    {
        mShelfFunctionList = (ListView) findViewById(R.id.shelf_menu_list);

        // setup adapter
        mAdapter = new MenuListAdapter(getContext(), R.layout.shelf_menu_listitem, itemList);
        mShelfFunctionList.setAdapter(mAdapter);
        // Taps go straight to the caller's listener, which can then call doAction for the
        // position.
        mShelfFunctionList.setOnItemClickListener(listener);
    }   // function: initView


    public void addItem(MenuData data)
    {
        // The row appears only after update or another data change notifies the list.
        mAdapter.addItem(data);
    }   // function: addItem


    public void addItem(Object key, MenuData data)
    {
        mAdapter.addItem(data);

        mMap.put(key, data);
    }   // function: addItem


    public boolean doAction(int position)
    {
        return mAdapter.doAction(position);
    }   // function: doAction


    public void showToast(int resId)
    {
        // Cancels the previous toast so a new message replaces it at once.
        if (mToast != null)
        {
            mToast.cancel();
        }

        mToast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        mToast.show();
    }   // function: showToast


    public MenuData getItem(Object key)
    {
        // Returns null for a key that was never added.
        return mMap.get(key);
    }   // function: getItem


    public void check(MenuData data)
    {
        mAdapter.check(data);
    }   // function: check


    public void update()
    {
        mAdapter.notifyDataSetChanged();
    }   // function: update
    
    public void setIsSync(boolean isSync) {
        // Affects the rows only after the next redraw, for example through update.
        mAdapter.setIsSync(isSync);
    }

}   // class
