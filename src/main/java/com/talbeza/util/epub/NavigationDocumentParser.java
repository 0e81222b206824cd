package com.talbeza.util.epub;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class which parses the standard EPUB Navigation Document file.<br>
 *
 */
class NavigationDocumentParser {
    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$
    public static final String EPUB_NAMESPACE = "http://www.idpf.org/2007/ops"; //$NON-NLS-1$
    /**
     * Marks an href that the filter rejected, as distinct from null, which means there was no
     * href.
     */
    private static final URI EMPTY_URI = URI.create("");
    /**
     * The value is trimmed before splitting, so leading whitespace yields no empty first token.
     * For example, "  toc  landmarks " gives ["toc", "landmarks"], but "" gives [""].
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s+");

    public static final String NAV_ELEMENT_NAME = "nav"; //$NON-NLS-1$
    public static final String SPAN_ELEMENT_NAME = "span"; //$NON-NLS-1$
    public static final String OL_ELEMENT_NAME = "ol"; //$NON-NLS-1$
    public static final String A_ELEMENT_NAME = "a"; //$NON-NLS-1$
    public static final String IMG_ELEMENT_NAME = "img"; //$NON-NLS-1$
    public static final String RP_ELEMENT_NAME = "rp"; //$NON-NLS-1$
    public static final String RT_ELEMENT_NAME = "rt"; //$NON-NLS-1$
    public static final String TYPE_ATTRIBUTE_NAME = "type"; //$NON-NLS-1$
    public static final String HREF_ATTRIBUTE_NAME = "href"; //$NON-NLS-1$
    public static final String HIDDEN_ATTRIBUTE_NAME = "hidden"; //$NON-NLS-1$
    public static final String ALT_ATTRIBUTE_NAME = "alt"; //$NON-NLS-1$

    /**
     * The XML parser.<br>
     * This is thread-safe.
     */
    private final SAXParser mParser;

    /**
     * Create a new instance.<br>
     *
     * @throws SAXException if failed in initializing the XML parser.
     */
    public NavigationDocumentParser () throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Required for the namespace URIs and local names that Handler matches on.
        factory.setNamespaceAware(true);
        try {
            mParser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A configuration failure is treated as a programming error, not reported as a
            // SAXException.
            throw new AssertionError(e);
        }
    }

    private static boolean isHeadingElementName (final String name) {
        boolean result;
        // Matches exactly h1 to h6. "h7", "h10" and "H1" do not match.
        if (name.length() == 2 && name.charAt(0) == 'h') {
            char c = name.charAt(1);
            result = (('1' <= c) && (c <= '6'));
        } else {
            result = false;
        }
        return result;
    }

    private static String[] splitPropertyValues (final String value) {
        // A null attribute value gives null types rather than an empty array.
        return ((value == null) ? null : SPACE_PATTERN.split(value.trim()));
    }

    /**
     * Parse an EPUB Navigation Document from the given InputSource.<br>
     * You MUST NOT call this method with multiple threads on a single instance of this class.
     *
     * @param uriFilter the URI filter. You MUST NOT call SAXParser.parse(InputSource, DefaultHandler)
     * with multiple threads on a single instance of this class.
     * @param inputSource the InputSource of an EPUB Navigation Document to be parsed.
     * @return the list of the NavigationLists which has been parsed successfully.
     * @throws IOException if I/O error occurred during reading the InputSource.
     * @throws SAXException if a XML syntax error was detected.
     */
    public List<? extends EPUBPublication.NavigationList> parse (final URIFilter uriFilter,
            final InputSource inputSource) throws IOException, SAXException {

        // Create a handler that will be notified for each event in the input XML.
        List<EPUBPublication.NavigationList> resultLists = new ArrayList<EPUBPublication.NavigationList>();
        // The handler appends each finished nav to resultLists. If parsing fails, the exception
        // propagates and the lists collected so far are not returned.
        mParser.parse(inputSource, new Handler(uriFilter, resultLists));

        // Return a read-only List to prevent runtime exception caused by mistaken operations,
        // such as an accidental clear() call.
        return Collections.unmodifiableList(resultLists);
    }

    /**
     * The builder of the NavigationItem interface.<br>
     *
     *
     * @see EPUBPublication.NavigationItem
     * @see NavigationDocumentParser
     */
    private static final class NavigationItemBuilder {
        private final StringBuilder mCaption = new StringBuilder();
        private URI mUri = null;
        private int mNestLevel = 0;
        private List<String> mTypes = null;
        private boolean mIsHidden = false;

        /**
         * Create a new instance with its uninitialized state.<br>
         *
         * @see NavigationItemBuilder#initialize()
         */
        public NavigationItemBuilder () {
        }

        /**
         * Sets the nest level of the NavigationItem to be created by this builder.<br>
         *
         * @param nestLevel an integer which is greater than or equal to zero.
         * @throws IllegalArgumentException if nestLevel is less than zero.
         * @see EPUBPublication.NavigationItem#getNestLevel()
         */
        public void setNestLevel (final int nestLevel) {
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mNestLevel = nestLevel;
        }

        /**
         * Sets the type values of the NavigationItem to be created by this builder.<br>
         *
         * @param types type values.
         * @see EPUBPublication.NavigationItem#getTypes()
         */
        public void setTypes (final String... types) {
            // Arrays.asList wraps the array as a fixed-size list backed by it.
            mTypes = (types == null) ? null : Arrays.asList(types);
        }

        /**
         * Sets the given URI of the next NavigationItem.<br>
         * Set null or an empty URI if the caption does not have an absolute URI.<br>
         *
         * @param uri the URI of the NavigationItem to be created.
         * @see EPUBPublication.NavigationItem#getUri()
         */
        public void setURI (final URI uri) {
            // Null means the item has no href, while EMPTY_URI means the filter rejected it.
            mUri = uri;
        }

        /**
         * Add characters to the caption of the next NavigationItem to be created.<br>
         *
         * @param s characters from a XML document to be added to the caption.
         * @see EPUBPublication.NavigationItem#getCaption()
         */
        public void appendCaption (final CharSequence s) {
            mCaption.append(s);
        }

        /**
         * Add characters to the caption of the next NavigationItem to be created.<br>
         *
         * @param ch characters from a XML document to be added to the caption.
         * @param start start position in the character array
         * @param length number of characters to use from the character array
         * @see EPUBPublication.NavigationItem#getCaption()
         */
        public void appendCaption (final char[] ch, final int start, final int length) {
            mCaption.append(ch, start, length);
        }

        /**
         * Sets the hiddenness of the next NavigationItem.<br>
         *
         * @param isHidden true if the caption is hidden; otherwise false.
         * @see EPUBPublication.NavigationItem#isHidden()
         */
        public void setHidden (final boolean isHidden) {
            mIsHidden = isHidden;
        }

        /**
         * Reset this builder.<br>
         */
        public void initialize () {
            mCaption.setLength(0);
            setURI(null);
            setNestLevel(0);
            mTypes = null;
            mIsHidden = false;
        }

        /**
         * Create a new NavigationItem instance from the attribute values
         * which were previously fed to this Builder.<br>
         * The content of this Builder is kept; call initialize() before feeding
         * another set of contents and attribute values to this Builder.<br>
         *
         * @return a new NavigationItem instance.
         * @see EPUBPublication.NavigationItem
         */
        public EPUBPublication.NavigationItem create () {
            String caption = mCaption.toString();
            // The caption is passed untrimmed, unlike the list heading.
            return new EPUBPublicationImpl.NavigationItemImpl(caption, mUri, mNestLevel, mTypes, mIsHidden);
        }
    }

    /**
     * The builder of the NavigationList interface.<br>
     *
     *
     * @see EPUBPublication.NavigationList
     * @see NavigationDocumentParser
     */
    private static final class NavigationListBuilder {
        private final StringBuilder mHeading = new StringBuilder();
        private final List<EPUBPublication.NavigationItem> mItems = new ArrayList<EPUBPublication.NavigationItem>();
        private List<String> mTypes = null;

        /**
         * Create a new instance with its uninitialized state.<br>
         *
         * @see NavigationListBuilder#initialize()
         */
        public NavigationListBuilder () {
        }

        /**
         * Empty and reset this builder.<br>
         *
         * @see NavigationListBuilder#NavigationListBuilder()
         */
        public void initialize () {
            mHeading.setLength(0);
            mItems.clear();
            mTypes = null;
        }

        /**
         * Sets the type values of the NavigationList to be created
         * by this builder.<br>
         *
         * @param types type values.
         * @see EPUBPublication.NavigationList#getTypes()
         */
        public void setTypes (final String... types) {
            mTypes = (types == null) ? null : Arrays.asList(types);
        }

        /**
         * Add characters to the heading of the next NavigationList to be created.<br>
         *
         * @param s characters from a XML document to be added to the heading.
         * @see EPUBPublication.NavigationList#getHeading()
         */
        public void appendHeadingText (final CharSequence s) {
            mHeading.append(s);
        }

        /**
         * Add characters to the heading of the next NavigationList to be created.<br>
         *
         * @param ch characters from a XML document to be added to the heading.
         * @param start start position in the character array
         * @param length number of characters to use from the character array
         * @see EPUBPublication.NavigationList#getHeading()
         */
        public void appendHeadingText (final char[] ch, final int start, final int length) {
            mHeading.append(ch, start, length);
        }

        /**
         * Add a NavigationItem interface to the next NavigationList to be
         * created.<br>
         *
         * @param item a NavigationItem instance to be added to the next NavigationList.
         * @see EPUBPublication.NavigationList#getItems()
         */
        public void addItem (final EPUBPublication.NavigationItem item) {
            mItems.add(item);
        }

        /**
         * Create a new NavigationList instance from the child NavigationItem
         * instances and attribute values which were previously fed to this Builder.<br>
         * The content of this Builder is kept; call initialize() before feeding
         * another set of contents and attribute values to this Builder.<br>
         *
         * @return a new NavigationList instance.
         * @see EPUBPublication.NavigationList
         */
        public EPUBPublication.NavigationList create () {
            // Create the heading String from this builder.
            String heading;
            // Null only if no heading element was seen. Every heading start appends "\n", so an
            // empty h2 gives "" rather than null.
            if (mHeading.length() == 0) {
                heading = null;
            } else {
                heading = mHeading.toString().trim();
            }

            // Create the NavigationList with items.
            // Note that items are still appendable after calling create() method,
            // but this is intended only for possibly re-initializing this builder:
            // call initialize() to empty the set of items before create() call.
            return new EPUBPublicationImpl.NavigationListImpl(heading, mItems, mTypes);
        }
    }

    /**
     * Tracks whether the current element lies in a subtree whose root has a hidden attribute.
     * Presence alone counts, whatever the value, even "" or "false". Elements of every namespace
     * are counted.
     */
    private static final class HiddenHandler extends DefaultHandler {
        private boolean mIsHidden = false;
        private int mNestLevel = 0;

        /**
         * Create a instance with its uninitialized state.<br>
         */
        public HiddenHandler () {
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement (final String uri, final String localName,
                final String qName, final Attributes attrs) throws SAXException {
            if (mIsHidden) {
                // Inner elements only deepen the count, even if they carry hidden themselves.
                mNestLevel++;
            } else {
                final String hiddenValue = attrs.getValue(HIDDEN_ATTRIBUTE_NAME);
                if (hiddenValue != null) {
                    mIsHidden = true;
                    // Level 1 is the hidden root itself. Its end brings the count back to 0 and
                    // clears the state.
                    mNestLevel = 1;
                }
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement (final String uri, final String localName,
                final String qName) throws SAXException {
            if (mIsHidden) {
                // Holds because SAX reports start and end events in balanced pairs.
                assert mNestLevel > 0;
                mNestLevel--;
                if (mNestLevel == 0) {
                    mIsHidden = false;
                }
            }
        }

        public boolean isHidden () {
            return mIsHidden;
        }
    }

    /**
     * The SAX parser handler for {@link NavigationDocumentParser} class.<br>
     *
     *
     */
    private static final class Handler extends DefaultHandler {
        private boolean mIsParsingNavElement = false;
        private boolean mIsParsingHeading = false;
        private int mOlNestLevel = 0;
        private int mRpNestLevel = 0;
        private int mRtNestLevel = 0;
        private int mItemNestLevel = 0;
        private final NavigationListBuilder mListBuilder = new NavigationListBuilder();
        private final NavigationItemBuilder mItemBuilder = new NavigationItemBuilder();
        private final HiddenHandler mHiddenHandler = new HiddenHandler();
        private final URIFilter mUriFilter;
        private final List<? super EPUBPublication.NavigationList> mResultLists;

        /**
         * Create a instance parsing from the beginning of an EPUB Navigation Document.<br>
         *
         * @param uriFilter the URI filter.
         * @param resultLists the list of NavigationList items.
         */
        public Handler (final URIFilter uriFilter,
                        final List<? super EPUBPublication.NavigationList> resultLists) {
            mUriFilter = uriFilter;
            mResultLists = resultLists;
        }

        /**
         * Never loads external entities or DTDs referred by the document.
         *
         * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
         */
        @Override
        public InputSource resolveEntity (final String publicId, final String systemId)
                throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement (final String uri, final String localName,
                final String qName, final Attributes attrs) throws SAXException {
            // The hidden state must be updated before the element itself is
            // processed, since startItem() refers to it.
            mHiddenHandler.startElement(uri, localName, qName, attrs);

            // Non-XHTML elements are skipped here, though the hidden tracker above has already
            // counted them.
            if (uri.contentEquals(XHTML_NAMESPACE)) {
                if        (isHeadingElementName(localName)) {
                    startHeadingElement(attrs);
                } else if (localName.contentEquals(A_ELEMENT_NAME  )) {
                    startItem(attrs);
                } else if (localName.contentEquals(IMG_ELEMENT_NAME)) {
                    startImgElement(attrs);
                } else if (localName.contentEquals(NAV_ELEMENT_NAME)) {
                    startNavElement(attrs);
                } else if (localName.contentEquals(OL_ELEMENT_NAME )) {
                    startOlElement(attrs);
                } else if (localName.contentEquals(RP_ELEMENT_NAME )) {
                    startRpElement(attrs);
                } else if (localName.contentEquals(RT_ELEMENT_NAME )) {
                    startRtElement(attrs);
                } else if (localName.contentEquals(SPAN_ELEMENT_NAME)) {
                    startItem(attrs);
                }
            }
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the nav element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startNavElement (final Attributes attrs) {
            // start to parse new NavigationList
            mIsParsingNavElement = true;
            // Per-nav state is reset here; the rp and rt counters are not reset.
            mIsParsingHeading = false;
            mOlNestLevel = 0;
            mItemNestLevel = 0;

            // Reset builders.
            mListBuilder.initialize();

            // Extract and add type values.
            final String typeValue = attrs.getValue(EPUB_NAMESPACE, TYPE_ATTRIBUTE_NAME);
            // Matched by namespace URI and local name, so whatever prefix the document binds to
            // the EPUB namespace works. An absent attribute gives null types.
            final String[] types = splitPropertyValues(typeValue);
            mListBuilder.setTypes(types);
            // Heading is not set now, since it should be parsed later.
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the heading element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startHeadingElement (final Attributes attrs) {
            if (mIsParsingNavElement) {
                mIsParsingHeading = true;
                // Allow line-change between heading texts and contents of the first item.
                mListBuilder.appendHeadingText("\n");
            }
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the ol element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startOlElement (final Attributes attrs) {
            if (mIsParsingNavElement) {
                // Only ol elements inside a nav count toward item nesting.
                mOlNestLevel++;
            }
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the rp element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startRpElement (final Attributes attrs) {
            if (mIsParsingNavElement) {
                mRpNestLevel++;
            }
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the rt element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startRtElement (final Attributes attrs) {
            if (mIsParsingNavElement) {
                mRtNestLevel++;
            }
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * Starts a NavigationItem (a or span element); nested items are
         * merged into the outermost one.
         *
         * @param attrs the attributes of the a or span element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startItem (final Attributes attrs) {
            if (mIsParsingNavElement) {
                // start to parse new NavigationItem
                mItemNestLevel++;
                // Only the outermost a or span starts an item. The href and type of nested ones
                // are ignored, and their text merges into the outer caption. For example,
                // <span>Part <a href="x">One</a></span> gives one item "Part One" with no URI.
                if (mItemNestLevel <= 1) {
                    // Reset builders.
                    mItemBuilder.initialize();

                    // Extract and add a type value.
                    final String typeValue = attrs.getValue(EPUB_NAMESPACE, TYPE_ATTRIBUTE_NAME);
                    final String[] types = splitPropertyValues(typeValue);
                    mItemBuilder.setTypes(types);

                    // Extract and add an href URI string.
                    final String href = attrs.getValue(HREF_ATTRIBUTE_NAME);
                    mItemBuilder.setURI(toUri(href));

                    // Extract and add the nest level of this NavigationItem.
                    final int nestLevel = Math.max(mOlNestLevel - 1, 0);
                    mItemBuilder.setNestLevel(nestLevel);

                    // Extract and add the hiddenness of this NavigationItem.
                    // Note that the hidden state of an item is tested on startItem,
                    // not on endItem.
                    mItemBuilder.setHidden(mHiddenHandler.isHidden());
                }
            }
        }

        /**
         * Maps an unfiltered URI string to a Java URI instance.<br>
         *
         * @param unfilteredUri the value of attribute "href".
         * @return a Java URI instance, null if the unfilteredUri is absent,
         * or an empty URI if it was rejected by the URI filter.
         */
        private URI toUri (final String unfilteredUri) {
            URI href;
            if (unfilteredUri == null) {
                href = null;
            } else {
                href = mUriFilter.filter(unfilteredUri);
                if (href == null) {
                    href = EMPTY_URI;
                }
            }
            return href;
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the img element of the Navigation Document.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startImgElement (final Attributes attrs) {
            final String alt = attrs.getValue(ALT_ATTRIBUTE_NAME);
            // An image contributes its alt text as if it were text, except inside ruby rp or rt.
            if ((alt != null) && (mRpNestLevel <= 0) && (mRtNestLevel <= 0)) {
                if (mIsParsingHeading) {
                    mListBuilder.appendHeadingText(alt);
                } else if (mItemNestLevel > 0) {
                    mItemBuilder.appendCaption(alt);
                }
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters (final char[] ch, final int start, final int length)
                throws SAXException {
            // Checked first, so ruby annotations are dropped and only the base text remains. For
            // example, <ruby>base<rt>reading</rt></ruby> contributes "base".
            if ((mRpNestLevel > 0) || (mRtNestLevel > 0)) {
                // We must not use the character strings in rp or rt for
                // the NavigationList.
                return;
            }

            // Heading text takes precedence over item text when both are open.
            if (mIsParsingHeading) {
                mListBuilder.appendHeadingText(ch, start, length);
            } else if (mItemNestLevel > 0) {
                mItemBuilder.appendCaption(ch, start, length);
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement (final String uri, final String localName, final String qName)
                throws SAXException {
            // Called for every element in every namespace, so its depth count matches the start
            // events.
            mHiddenHandler.endElement(uri, localName, qName);

            if (uri.contentEquals(XHTML_NAMESPACE)) {
                if        (isHeadingElementName(localName)) {
                    endHeadingElement();
                } else if (localName.contentEquals(A_ELEMENT_NAME  )) {
                    endItem();
                } else if (localName.contentEquals(NAV_ELEMENT_NAME)) {
                    endNavElement();
                } else if (localName.contentEquals(OL_ELEMENT_NAME )) {
                    endOlElement();
                } else if (localName.contentEquals(RP_ELEMENT_NAME )) {
                    endRpElement();
                } else if (localName.contentEquals(RT_ELEMENT_NAME )) {
                    endRtElement();
                } else if (localName.contentEquals(SPAN_ELEMENT_NAME)) {
                    endItem();
                }
            }
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endNavElement () {
            // Lists are emitted only at the end of a nav. A nav nested inside another restarts the
            // builder; the inner end emits the list and clears the flag, so the outer end adds
            // nothing.
            if (mIsParsingNavElement) {
                // Create a new NavigationList from the NavigationList Builder.
                EPUBPublication.NavigationList navList = mListBuilder.create();

                // add the NavigationList to the NavigationList list
                mResultLists.add(navList);


                mIsParsingNavElement = false;
            }
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endHeadingElement () {
            mIsParsingHeading = false;
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endOlElement () {
            mOlNestLevel--;
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endRpElement () {
            // rp elements outside a nav element were not counted
            if (mRpNestLevel > 0) {
                // Keeps the count from going below zero, which the > 0 checks in characters and
                // startImgElement depend on.
                mRpNestLevel--;
            }
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endRtElement () {
            // rt elements outside a nav element were not counted
            if (mRtNestLevel > 0) {
                mRtNestLevel--;
            }
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         */
        private void endItem () {
            if (mItemNestLevel > 0) {
                // Pre-decrement: the item is created only when the outermost a or span closes.
                if (--mItemNestLevel == 0) {
                    final EPUBPublication.NavigationItem item = mItemBuilder.create();
                    mListBuilder.addItem(item);
                }
            }
        }
    }
}
