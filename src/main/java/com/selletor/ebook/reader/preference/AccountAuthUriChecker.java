/*
 * Reports whether a scheme string equals "com-access-signin"; the scheme must not be null.
 */
package com.selletor.ebook.reader.preference;

public class AccountAuthUriChecker {

    public boolean checkAccountAuthAction (String scheme) {
        if (scheme.equals("com-access-signin")) {
            return true;
        }
        else{
            return false;
        }
    }
}
