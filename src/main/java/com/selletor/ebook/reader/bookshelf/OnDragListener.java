package com.selletor.ebook.reader.bookshelf;

import android.view.MotionEvent;
import android.view.View;

/**
 * Notified when the user starts dragging a view, with the touch event that began the drag.
 */
interface OnDragListener
{
    /**
     * called when user start to drag
     * 
     * @param view
     *            the view has started to drag
     * @param event
     *            the touch event that started the drag
     */
    void onDragStart(View view, MotionEvent event);
}   // class
