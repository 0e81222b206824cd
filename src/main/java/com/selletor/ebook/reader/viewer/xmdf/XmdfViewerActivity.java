/*
 * Forwards to the library's ViewerActivity on every resume. It copies the incoming intent with its
 * extras, retargets the copy, starts it and then finishes itself.
 */
package com.selletor.ebook.reader.viewer.xmdf;

import android.content.Intent;

import com.selletor.ebook.reader.app.CustomActivity;

import jp.co.welrirel.android.xmdfBook.ViewerActivity;

public class XmdfViewerActivity extends CustomActivity {
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Intent intent = new Intent(getIntent());
        intent.setClass(XmdfViewerActivity.this, ViewerActivity.class);
        startActivity(intent);
        finish();
    }

}
