/*
 * Launches the app's in-app browser screens for a URL. startBrowser checks its arguments, picks a
 * target activity from the BrowserType and builds an explicit intent for it, and
 * startDefaultBrowser is a shortcut for the DEFAULT type. The default screen receives the URL as
 * the intent data, while the magazine screen receives it as a "url" string extra. Both receive the
 * optional bundle under the "extra" key.
 */
package com.selletor.ebook.reader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selletor.ebook.reader.viewer.magazine.MGBrowserActivity;

public class BrowserStarter
{
    /**
     * Private constructor, because the class is only used through its static methods.
     */
    private BrowserStarter() {}
    
    
    /******************************************************************************
     BrowserStarter定数
    ******************************************************************************/
    public enum BrowserType
    {
        DEFAULT,
        /**
         * startBrowser has no case for this value, so it falls into the default branch and no
         * activity is started.
         */
        WITHOUT_FOOTER,        //フッダー非表示
        WITHOUT_HEADER_FOOTER, //マガジン用 ヘッダー・フッダー非表示
    }
    
    
    
    /******************************************************************************
     ブラウザー呼出
    ******************************************************************************/
    private static void execStartBrowserDefault(Context context, String url, Bundle extention)
    {
        Intent intent = new Intent();
        intent.setClass(context, DefaultWebActivity.class);
        // DefaultWebActivity reads this back with getData and passes it to loadUrl, so the URL
        // must be stored as data here rather than as an extra.
        intent.setData(Uri.parse(url));

        if(extention != null)
        {
            // DefaultWebActivity reads this bundle with getBundleExtra("extra"), where its
            // "useExtInterface" and "fullscreen" flags take effect.
            intent.putExtra("extra", extention);
        }
        
        context.startActivity(intent);
    }
    
    
    private static void execStartWithoutHeaderFooter(Context context, String url, Bundle extention)
    {
        Intent intent = new Intent();
        intent.setClass(context, MGBrowserActivity.class);
        intent.putExtra("url", url);
        
        if(extention != null)
        {
            intent.putExtra("extra", extention);
        }
        
        context.startActivity(intent);
    }
    
    
    //ブラウザー起動
    public static void startBrowser(Context context, String url, BrowserType type, Bundle extention)
    {
        // A null url or type returns without starting anything and without any error being
        // reported.
        if(url == null || type == null)
        {
            return;
        }
        
        switch(type)
        {
        case DEFAULT:
            execStartBrowserDefault(context,url,extention);
            break;
        case WITHOUT_HEADER_FOOTER:
            execStartWithoutHeaderFooter(context,url,extention);
            break;
        // WITHOUT_FOOTER reaches this branch and is ignored.
        default:
            break;
        }
        
        return;
    }



    public static void startDefaultBrowser(Context context, String url, Bundle extention)
    {
        startBrowser(context, url, BrowserType.DEFAULT, extention);
    }



}
