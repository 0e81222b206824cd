/*
 * Builds Ad objects from local JSON and runs the action of a JSON ad, creating each Ad with a
 * PublisEnhancedCreateJsonAd for the given JsonType. The JSON comes either from a given stream or
 * from the file named by a URL's path. The file variant opens the stream and passes it to the
 * stream variant, which reads it to the end and closes it.
 */
package com.selletor.ebook.reader.promotion;

import android.content.Context;
import android.net.Uri;

import com.talbeza.netad.Ad;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.JsonType;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdActionFactory;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdJsonInfo;
import com.selletor.ebook.reader.promotion.PublisEnhancedCreateJsonAd.NetAdJsonInfoAction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class PBNetAdUtil {
    public static Ad.EnhancedCreateJsonAd getDefaultEnhancedCreateJsonAd(
            JsonType type) {
        return new PublisEnhancedCreateJsonAd(type);
    }

    public static Ad generateAdFromLocal(Context c, String url,
            InputStream inputStream, JsonType type) {
        Ad ad = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            // available() only sets the builder's starting capacity; the loop below reads until
            // the end of the stream.
            StringBuilder sb = new StringBuilder(inputStream.available());
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so lines are joined with no separator; for example,
                // the lines {"a": and 1} become {"a":1}.
                sb.append(line);
            }
            ad = Ad.createJsonAd(c, url, sb.toString(),
                    getDefaultEnhancedCreateJsonAd(type));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignore) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
        return ad;

    }

    public static Ad generateAdFromLocal(Context c, String url, JsonType type) {
        Uri uri = Uri.parse(url);
        InputStream inputStream;
        Ad ad = null;
        try {
            inputStream = new FileInputStream(uri.getPath());
            ad = PBNetAdUtil.generateAdFromLocal(c, url, inputStream, type);
        } catch (IOException e) {
        }

        return ad;
    }

    public static void doAdJsonInfoAction(Context c, Ad ad) {
        // The cast throws ClassCastException unless the ad is a NetAdJsonInfo.
        final NetAdJsonInfoAction action = ((NetAdJsonInfo) ad)
                .getNetAdJsonInfoAction();
        NetAdActionFactory.doAction(c, action);

    }
}
