/*
 * Orders the files of an EPUB package. compare runs a fixed chain of PartialComparator steps, and
 * the first step that matches either file name decides the order, with a matching name placed
 * before a non-matching one. When both names match, the step's own comparison applies: plain
 * string order for the name-based steps, and for the digit-based steps a number pulled out by a
 * regular expression. If no step matches, the names are compared as strings. The steps keep the
 * current pair's names and match flags in fields, so each must receive setCompareTarget before
 * comparable and getCompareResult.
 */
package com.selletor.ebook.reader.common.util;

import com.selletor.ebook.reader.common.MGContentsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubFileListComparator implements Comparator<MGContentsManager.MGDLFileItem> {

    /**
     * The container path is matched anywhere in the name, while the OPF and NCX suffixes are
     * matched only at the end.
     */
    private static final String CONTAINER_FILE = "META-INF/container.xml.enc";
    private static final String OPF_FILE = ".opf.enc";
    private static final String NCX_FILE = ".ncx.enc";

    /**
     * Matches only a whole name that contains no digit characters at all.
     */
    private static final Pattern noneDigit = java.util.regex.Pattern.compile("^\\D+\\z");
     /**
      * The last path segment starts with digits and an underscore, then one or more non-digit runs
      * that each end in an underscore, then a non-digit tail; group 1 is the leading number, e.g.
      * "item/12_text_page.xhtml" gives 12.
      */
     private static final java.util.regex.Pattern preDigit = java.util.regex.Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    /**
     * After a leading number, a non-digit run and a block of digits and underscores, group 1 is
     * the digit run just before an optional C and the extension, e.g. "img/3_abc_01_05C.jpg.enc"
     * gives 5.
     */
    private static final Pattern postDigit = java.util.regex.Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    /**
     * The segment is i, I, p or P, then a hyphen or underscore, a number and an extension, e.g.
     * "images/p-007.jpg.enc" gives 7.
     */
    private static final java.util.regex.Pattern i_p_Digit = java.util.regex.Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");

    /**
     * compare checks these in insertion order, so earlier entries take priority over later ones.
     */
    ArrayList<PartialComparator> mComparatorList = new ArrayList<PartialComparator>();

    /**
     * 各種ファイルの優先順位を定義
     * @param minimalSorting 数字による詳細な読み順の比較を行わない場合は true
     */
    public EpubFileListComparator(boolean minimalSorting){
        // Each anonymous step below only supplies a match predicate; when both names match, the
        // inherited string comparison breaks the tie.
        PartialComparator loading = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return MGContentsManager.containsLoading(fileName);
            }
        };
        PartialComparator dummyMedium = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return MGContentsManager.containsDummyMedium(fileName);
            }
        };
        PartialComparator layer = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return MGContentsManager.containsLayer(fileName);
            }
        };
        PartialComparator cover = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return fileName.contains("cover");
            }
        };
        PartialComparator copyright = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return fileName.contains("copyright");
            }
        };
        PartialComparator meta_inf_container = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return fileName.contains(CONTAINER_FILE);
            }
        };
        PartialComparator opf = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return fileName.endsWith(OPF_FILE);
            }
        };
        PartialComparator ncx = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return fileName.endsWith(NCX_FILE);
            }
        };
        PartialComparator non_digit_name = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                Matcher matcher = noneDigit.matcher(fileName);
                return matcher.matches();
            }
        };
        PartialComparator info_json = new PartialComparator() {
            @Override
            protected boolean isCompareTarget(String fileName) {
                return MGContentsManager.containsInfoJson(fileName);
            }
        };
        // Numeric steps compare the extracted int, so "p_9" sorts before "p_10", although string
        // order would put it after.
        PartialComparator pre_digit = new IntegerPatternPartialComparator(preDigit);
        // Tries postDigit first and falls back to i_p_Digit for the side that missed, so names in
        // these two schemes interleave by number.
        PartialComparator post_digit = new DoubleIntegerPatternPartialComparator(postDigit, i_p_Digit){

        };
        PartialComparator i_p_digit = new IntegerPatternPartialComparator(i_p_Digit);

        // The order of these adds is the priority: e.g. a name containing "cover" sorts ahead of
        // the container, OPF and NCX files, provided neither name matched the three
        // MGContentsManager checks before it.
        mComparatorList.add(loading);
        mComparatorList.add(dummyMedium);
        mComparatorList.add(layer);
        mComparatorList.add(cover);
        mComparatorList.add(copyright);
        mComparatorList.add(meta_inf_container);
        mComparatorList.add(opf);
        mComparatorList.add(ncx);
        mComparatorList.add(non_digit_name);
        mComparatorList.add(info_json);
        // With minimalSorting the numeric steps are left out, and names they would have claimed
        // fall through to plain string order.
        if (!minimalSorting) {
            mComparatorList.add(pre_digit);
            mComparatorList.add(post_digit);
            mComparatorList.add(i_p_digit);
        }
    }

    @Override
    public int compare(MGContentsManager.MGDLFileItem lhs, MGContentsManager.MGDLFileItem rhs) {
        String lhsFileName = lhs.getFileName();
        String rhsFileName = rhs.getFileName();
        // The same step instances are reused for every pair, and their state is overwritten on
        // each call.
        for (PartialComparator comparator : mComparatorList) {
            comparator.setCompareTarget(lhsFileName, rhsFileName);
            // A step that matched neither name is skipped; returning at the first step that
            // matched either name keeps getCompareResult from throwing.
            if (comparator.comparable()) {
                return comparator.getCompareResult();
            }
        }
        // Reached only when no step matched either name.
        return lhsFileName.compareTo(rhsFileName);
    }

    /**
     * Base for one ordering step: a matching name sorts ahead of a non-matching one, and two
     * matching names are ordered by compareMatchedTarget.
     */
    static abstract class PartialComparator {
        protected boolean mLhsMatch = false;
        protected boolean mRhsMatch = false;
        protected String mLhsFileName;
        protected String mRhsFileName;

        public void setCompareTarget(String lhsFileName, String rhsFileName) {
            mLhsFileName = lhsFileName;
            mRhsFileName = rhsFileName;

            mLhsMatch = isCompareTarget(lhsFileName);
            mRhsMatch = isCompareTarget(rhsFileName);
        }
        public boolean comparable() {
            return mLhsMatch || mRhsMatch;
        }
        public int getCompareResult() {
            if (mLhsMatch && mRhsMatch) {
                return compareMatchedTarget();
            } else if(mLhsMatch){
                return -1;
            } else if (mRhsMatch) {
                return 1;
            } else {
                // Reachable only when neither name matched, which is the case comparable() reports
                // as false.
                throw new IllegalStateException();
            }
        }
        protected abstract boolean isCompareTarget(String fileName);

        protected int compareMatchedTarget() {
            return mLhsFileName.compareTo(mRhsFileName);
        }
    }

    private static class IntegerPatternPartialComparator extends PartialComparator {

        protected final Pattern mPattern;
        protected int mLCompareNum;
        protected int mRCompareNum;

        IntegerPatternPartialComparator(Pattern pattern) {
            mPattern = pattern;
        }

        @Override
        public void setCompareTarget(String lhsFileName, String rhsFileName) {
            // Overrides the base version without calling isCompareTarget. A side counts as matched
            // only when its whole name fits the pattern and group 1 parses as an int, so a digit
            // run too large for an int leaves that side unmatched. The counters and flags are
            // reset so nothing carries over from the previous pair.
            mLCompareNum = mRCompareNum = 0;
            mLhsFileName = lhsFileName;
            mRhsFileName = rhsFileName;

            mLhsMatch = mRhsMatch = false;
            Matcher lMatcher = mPattern.matcher(lhsFileName);
            Matcher rMatcher = mPattern.matcher(rhsFileName);
            if (lMatcher.matches()) {
                try {
                    mLCompareNum = getGroupNum(lMatcher);
                    mLhsMatch = true;
                } catch (NumberFormatException e) {
                    mLhsMatch = false;
                }
            }
            if (rMatcher.matches()) {
                try {
                    mRCompareNum = getGroupNum(rMatcher);
                    mRhsMatch = true;
                } catch (NumberFormatException e) {
                    mRhsMatch = false;
                }
            }
        }

        /**
         * Reads group 1, so every pattern given to this class must capture the number in its first
         * group.
         */
        protected int getGroupNum(Matcher lMatcher) {
            String lCompareStr = lMatcher.group(1);
            return Integer.valueOf(lCompareStr);
        }

        @Override
        protected boolean isCompareTarget(String fileName) {
            // Never reached through compare, because setCompareTarget here does the matching
            // itself.
            throw new UnsupportedOperationException();
        }

        @Override
        protected int compareMatchedTarget() {
            // Uses the difference of the two numbers: 5 against 12 gives -7, so the first name
            // sorts ahead.
            return mLCompareNum - mRCompareNum;
        }
    }

    private static class DoubleIntegerPatternPartialComparator extends IntegerPatternPartialComparator {

        protected final Pattern mSubPattern;

        DoubleIntegerPatternPartialComparator(Pattern main_pattern, Pattern sub_pattern) {
            super(main_pattern);
            mSubPattern = sub_pattern;
        }

        @Override
        public void setCompareTarget(String lhsFileName, String rhsFileName) {
            super.setCompareTarget(lhsFileName, rhsFileName);
            // True only when exactly one side matched the main pattern; the other side then gets a
            // second chance with the sub pattern. Example: "img/3_abc_01_05C.jpg.enc" gives 5 by
            // the main pattern and "img/i_4.jpg.enc" gives 4 by the sub pattern, so the result is
            // 1 and the second name comes first.
            if(!((mLhsMatch && mRhsMatch) || !(mLhsMatch || mRhsMatch))){
                if (mLhsMatch) {
                    Matcher rSubMatcher = mSubPattern.matcher(rhsFileName);
                    if (rSubMatcher.matches()) {
                        try {
                            mRCompareNum = getGroupNum(rSubMatcher);
                            mRhsMatch = true;
                        } catch (NumberFormatException e) {
                            mRhsMatch = false;
                        }
                    }
                } else {
                    Matcher lSubMatcher = mSubPattern.matcher(lhsFileName);
                    if (lSubMatcher.matches()) {
                        try {
                            mLCompareNum = getGroupNum(lSubMatcher);
                            mLhsMatch = true;
                        } catch (NumberFormatException e) {
                            mLhsMatch = false;
                        }
                    }
                }
            }
        }
    }
}
