/*
 * Lets MGBrowserJSHandler close whichever web screen implements it.
 */
package com.selletor.ebook.reader.viewer.magazine;

interface MGBrowser {
    void finishBrowser();
}
