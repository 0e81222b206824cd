/*
 * Reads named DMI fields from a content provider into a map keyed by the requested column names.
 */
package com.selletor.ebook.reader.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class DmiUtil {
    public static String DMI_PRODUCTNAME = "productname";
    public static String DMI_SERIAL_NUMBER = "serialnumber";
    public static String DMI_VERSION = "version";
    public static String DMI_OEMSTRING = "oemstring";
    public static String DMI_UUID = "uuid";
    public static String DMI_MANUFACTURE = "manufacture";

    /**
     * Get DMI by column names
     *
     * @param c Context
     * @param targets specified DMI column names
     * @return Map，key is column name，value is retrieved DMI
     */
    public static Map<String, String> getDmi(Context c, String[] targets) {
        // Returned even when empty: a null cursor, no rows, or no matching columns each give an
        // empty map.
        Map<String, String> ret = new HashMap<String, String>();
        ContentResolver cr = c.getContentResolver();
        Cursor cursor = cr.query(Uri.parse("content://com.selletor.dmi/dmi_info"),
                targets,
                null,
                null,
                null);
        if (cursor != null) {
            try {
                // Only the first row is read.
                if (cursor.moveToFirst()) {
                    for (String i : targets) {
                        int targetIndex = cursor.getColumnIndex(i);
                        // A column the provider lacks gives -1, and null values are skipped, so a
                        // missing key means the field was not available.
                        if ( targetIndex != -1 && !cursor.isNull(targetIndex)) {
                            ret.put(i, cursor.getString(targetIndex));
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even if reading a column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ret;
    }
}
