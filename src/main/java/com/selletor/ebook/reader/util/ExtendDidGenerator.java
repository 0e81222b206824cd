package com.selletor.ebook.reader.util;

import android.content.Context;

import java.util.Map;

/**
 * DID Generator extends normal did function for fail over
 *
 */
class ExtendDidGenerator {
    /**
     * Calculate new extend did
     * @param outbuf new did generated and place in outbuf
     * @param c Context
     */
    void generateDid(final StringBuilder outbuf, final Context c) {
        String target = "serialnumber";
        String output;

        Map<String, String> ret = DmiUtil.getDmi(c, new String[] { target });

        // The DMI serial number is preferred. When it is absent or NULL, the hashed device ID is
        // used instead, which throws when no serial is available.
        if (ret.containsKey(target)) {
            output = ret.get(target);
        } else {
            output = DidUtils.getDeviceId(c, DidUtils.DidType.DID_BASE_UDID_PASS_FILTER);
        }

        outbuf.append(output);
    }
}
