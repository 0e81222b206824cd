/*
 * Holds one menu entry: its title, its description, an optional action callback, and a checked
 * flag. It implements Checkable so a list adapter can show a check mark for it. Every entry starts
 * unchecked.
 */
package com.selletor.ebook.reader.bookshelf;

import android.widget.Checkable;

public class MenuData implements Checkable
{
    // ---------------------------------------------------------------------
    // definition
    // ---------------------------------------------------------------------
    public interface OnActionListener
    {
        /**
         * invoked when user select this item
         */
        boolean onAction();
    }

    // ---------------------------------------------------------------------
    // fields
    // ---------------------------------------------------------------------
    private String                  mTitle;
    private String                  mDescription;
    /**
     * May be null; MenuListAdapter.doAction then returns true without calling anything.
     */
    private OnActionListener        mListener;

    /**
     * Set only through setChecked or toggle; MenuListAdapter.check keeps at most one entry checked
     * through it.
     */
    private boolean                 mIsChecked;

    // ---------------------------------------------------------------------
    // constructor
    // ---------------------------------------------------------------------

    public MenuData(String title, String description, OnActionListener listener)
    {
        mTitle = title;
        mDescription = description;
        mListener = listener;

        mIsChecked = false;
    }   // constructor


    // ---------------------------------------------------------------------
    // Getter
    // ---------------------------------------------------------------------
    public String getTitle()
    {
        return mTitle;
    }   // function: getTitle


    public String getDescription()
    {
        return mDescription;
    }   // function: getDescription


    public OnActionListener getOnActionListener()
    {
        return mListener;
    }   // function: getOnActionListener


    @Override
    public boolean isChecked()
    {
        return mIsChecked;
    }   // function: isChecked


    @Override
    public void setChecked(boolean checked)
    {
        mIsChecked = checked;
    }   // function: setChecked


    @Override
    public void toggle()
    {
        // Goes through setChecked so the two ways of changing the flag act the same.
        setChecked(!mIsChecked);
    }   // function: toggle
}   // class
