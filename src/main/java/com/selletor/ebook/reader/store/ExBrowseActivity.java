/*
 * Builds a store URL from configuration and hands it to whatever app handles an ACTION_VIEW intent
 * for it, usually a browser. The launch happens right after creation, unless the shared static
 * flag requestToOnTabSwitch is set. In that case it waits until the host calls onTabSwitched,
 * which clears the flag and then launches.
 */
package com.selletor.ebook.reader.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.selletor.ebook.reader.app.CustomActivity;
import com.selletor.ebook.reader.common.SLIM_CONFIG;
import com.selletor.ebook.reader.main.MainActivity;

public class ExBrowseActivity extends CustomActivity implements MainActivity.MainActivityInterface {
    public static final String STORE_TYPE = "STORE_TYPE";
    /**
     * Static, so it is shared by every instance and outlives any one activity. While it is true,
     * onCreate skips the launch and leaves it to onTabSwitched.
     */
    public static boolean requestToOnTabSwitch = false;
    private String mStoreUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default target is the configured domain with an https scheme; the store-type check below
        // may replace it.
        mStoreUrl = "https://" + SLIM_CONFIG.URL_DOMAIN;
        Log.d("NamHV","ExBrowseActivity::onCreate:"+mStoreUrl);
        // The STORE_TYPE extra must be present, since equals is called on it directly.
        String storeID = getIntent().getStringExtra(STORE_TYPE);
        // store type 17 opens the U-NEXT store instead of the default domain
        if(storeID.equals(String.valueOf(17))){
            mStoreUrl = "https://"+SLIM_CONFIG.STORE_UNEXT_URL;
        }
        Log.d("NamHV","ExBrowseActivity::onCreate().STORE="+mStoreUrl);
        if(!requestToOnTabSwitch){
            Log.d("NamHV","ExBrowseActivity::onCreate:=>>switchTabAndBrowserLaunch"+mStoreUrl);
            switchTabAndBrowserLaunch();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        String storeID = getIntent().getStringExtra(STORE_TYPE);
        System.out.println("LinhPT-----web onresume:"+storeID);
    }
    @Override
    public void onTabSwitched() {
        Log.d("NamHV","ExBrowseActivity::onTabSwitched().STORE="+mStoreUrl);
        // The flag is cleared before launching, so the next onCreate launches straight away
        // instead of waiting again.
        requestToOnTabSwitch = false;
        switchTabAndBrowserLaunch();
    }

    @Override
    public boolean checkBackKeyNeed() {
        return false;
    }

    @Override
    public boolean onStayStartUp(MainActivity.OnStartUpNotifyInterface notifyInterface) {
        return false;
    }

    @Override
    public void onSplashViewStateChanged(boolean disp) {
    }


    private void switchTabAndBrowserLaunch() {
        Log.d("NamHV","ExBrowseActivity::switchTabAndBrowserLaunch");
        // The no-argument Handler binds to the current thread's Looper. Posting defers
        // startActivity until the current callback, such as onCreate, has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("NamHV","ExBrowseActivity::STORE="+mStoreUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // mStoreUrl is read when the runnable runs, so the value chosen in onCreate is the
                // one opened.
                intent.setData(Uri.parse(mStoreUrl));
                startActivity(intent);
            }

        });
    }
}
