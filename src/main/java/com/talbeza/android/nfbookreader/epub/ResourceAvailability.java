/*
 * Tracks resource URIs known to be available and, for each chapter URI, the set of its resources
 * still missing. Adding an available URI removes it from every chapter's set. A chapter whose set
 * becomes empty is dropped and reported to the listener. Reporting missing URIs that are all
 * already available reports the chapter at once. No method synchronizes, so callers must stay on
 * one thread, as RenderingController does with its handler.
 */
package com.talbeza.android.nfbookreader.epub;

import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class ResourceAvailability {
    public interface AvailabilityListener extends EventListener {
        void onResourceAvailable(String mainUri);
    }

    private final Set<String> mAvailableUris = new HashSet<String>();
    private final Map<String, Set<String>> mMissingUris
        = new HashMap<String, Set<String>>();

    private AvailabilityListener mListener;

    public ResourceAvailability() {
    }

    public void addAvailableUri(String uri) {
        // A URI already recorded changes nothing. Example: chapter X missing {a, b}; adding a
        // leaves {b}; adding b empties the set, removes X and reports X.
        if (mAvailableUris.add(uri)) {
            Iterator<Map.Entry<String, Set<String>>> i = mMissingUris.entrySet().iterator();
            // The listener is read once, so all reports from this call go to the same listener.
            AvailabilityListener listener = mListener;
            while (i.hasNext()) {
                Map.Entry<String, Set<String>> entry = i.next();
                Set<String> missingUris = entry.getValue();
                missingUris.remove(uri);
                if (missingUris.isEmpty()) {
                    // Removing through the iterator allows an entry to be dropped while the map is
                    // still being traversed.
                    i.remove();
                    if (listener != null) {
                        listener.onResourceAvailable(entry.getKey());
                    }
                }
            }
        }
    }

    public void addMissingUris(String mainUri, Collection<String> missingUris) {
        // An empty collection is ignored entirely. Nothing is stored and nothing is reported.
        if (!missingUris.isEmpty()) {
            Set<String> filteredMissingUrls = new HashSet<String>(missingUris);
            // URIs that are already available are removed first, so only the ones still to come
            // are waited for.
            filteredMissingUrls.removeAll(mAvailableUris);

            Set<String> savedMissingUrls = mMissingUris.get(mainUri);
            if (savedMissingUrls == null) {
                if (!filteredMissingUrls.isEmpty()) {
                    mMissingUris.put(mainUri, filteredMissingUrls);
                } else if (mListener != null) {
                    // Everything the chapter lacked is already available.
                    mListener.onResourceAvailable(mainUri);
                }
            } else {
                // A chapter that is already waiting merges the new URIs into its set and is not
                // reported, even if none of them remain missing.
                savedMissingUrls.addAll(filteredMissingUrls);
            }
        }
    }

    public AvailabilityListener getListener() {
        return mListener;
    }

    public void setListener(AvailabilityListener listener) {
        mListener = listener;
    }
}
