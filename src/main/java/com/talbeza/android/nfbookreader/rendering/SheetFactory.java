package com.talbeza.android.nfbookreader.rendering;

/**
 * An instance holds some policy about generating {@link Sheet} objects
 * with given {@link Page} objects.
 */
public abstract class SheetFactory<P extends Page> {
    /**
     * Creates a {@link Sheet} object consisting of the only the given
     * {@link Page} reference.
     * @return the {@link Sheet} instance generated
     */
    public abstract Sheet createOnePageSheet(P onlyOneContentPage);

    /**
     * Creates a {@link Sheet} object consisting of the two
     * {@link Page} references, according to the type's internal logic.
     * @param verso {@link Page} expected to be printed on the verso
     * @param recto {@link Page} expected to be printed on the recto
     * @return the {@link Sheet} instance generated
     */
    public abstract Sheet createTwoPageSheet(P verso, P recto);

    /**
     * Standard implementation of {@code SheetFactory}. A missing page of a
     * two page sheet is replaced with a {@link DummyPage} paired with the
     * other page.
     */
    public static final class StandardSheetFactory
            extends SheetFactory<Page> {
        private final boolean mIsLeftToRight;
        /**
         * true makes every dummy page leave its half of the sheet unpainted.
         */
        private final boolean mTransparentDummy;

        /**
         * @param isLeftToRight {@code true} iff the page progression
         *                      of the original content is left-to-right
         * @param transparentDummy {@code true} to leave the dummy pages undrawn
         */
        public StandardSheetFactory(boolean isLeftToRight,
                boolean transparentDummy) {
            mIsLeftToRight = isLeftToRight;
            mTransparentDummy = transparentDummy;
        }

        /**
         * Returns the concrete type, so callers in this package can use OnePageSheet without a
         * cast.
         */
        @Override
        public OnePageSheet createOnePageSheet(Page onlyOneContentPage) {
            return new OnePageSheet(onlyOneContentPage);
        }

        /**
         * At least one page must be given, because with both null the DummyPage constructor throws
         * NullPointerException. Only the missing side is replaced, and the dummy takes the other
         * page's size, number and color.
         */
        @Override
        public TwoPageSheet createTwoPageSheet(Page verso, Page recto) {
            // A missing side is filled with a dummy of the other side
            if (verso == null) {
                verso = new DummyPage(recto, mTransparentDummy);
            } else if (recto == null) {
                recto = new DummyPage(verso, mTransparentDummy);
            }
            return new TwoPageSheet(verso, recto, mIsLeftToRight);
        }
    }
}
