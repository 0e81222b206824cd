/*
 * Holds the navigation points read from an NCX table of contents and hands them out as a fresh
 * array ordered by play order. Each point uses the text of its first label as its caption, with no
 * types and not hidden.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class NCX {

	public static final Comparator<NavPoint> PLAY_ORDER_COMPARATOR = new Comparator<NavPoint>() {
        public int compare(NavPoint np1, NavPoint np2) {
            // Sorts ascending by play order; points with equal play order keep their list order,
            // since Arrays.sort on objects is stable.
            return np1.mPlayOrder - np2.mPlayOrder;
        }
    };

	/**
	 * Stored as passed in; sorting works on a separate array, so the order of this list is left
	 * unchanged.
	 */
	public final List<NavPoint> navPoints;

	public NCX(List<NavPoint> navPoints) {
		this.navPoints = navPoints;
	}

	public NavPoint[] getSortedNavPoints() {
		NavPoint[] navPoints1 = new NavPoint[navPoints.size()];
        navPoints1 = navPoints.toArray(navPoints1);
        Arrays.sort(navPoints1, PLAY_ORDER_COMPARATOR);
        return navPoints1;
	}

	public static class NavLabel {
		public final String lang;
		public final String text;

		public NavLabel(String lang, String text) {
			this.lang = lang;
			this.text = text;
		}
	}

	public static class NavPoint extends EPUBPublicationImpl.NavigationItemImpl implements EPUBPublication.NavPoint {

        private final int mPlayOrder;

        private static String getCaption(List<NavLabel> labelList) {
        	// An empty label list gives an empty caption rather than null.
        	return labelList.isEmpty() ? "" : labelList.get(0).text;
        }

		public NavPoint(int nestLevel, int playOrder, List<NavLabel> labelList, URI uri) {
			super(getCaption(labelList), uri, nestLevel, null, false);
			this.mPlayOrder = playOrder;
		}

		@Override
		public int getPlayOrder() {
			return mPlayOrder;
		}

		@Override
		public String getDefaultLabel() {
			// The default label is the caption, which is the first label's text.
			return getCaption();
		}

	}
}
