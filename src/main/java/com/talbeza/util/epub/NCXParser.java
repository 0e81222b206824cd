package com.talbeza.util.epub;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The class which parses the standard EPUB Navigation Control file.<br>
 *
 */
final class NCXParser {
    /**
     * Shared placeholder for a navPoint whose content element is missing, has no src, or whose src
     * the filter rejected. URI is immutable, so one instance can serve every NavPoint.
     */
    private static final URI EMPTY_URI = URI.create("");
    /**
     * Used when playOrder is absent, not a decimal integer, or not positive, so every NavPoint
     * ends up with a value above zero as NavPointBuilder.setPlayOrder requires.
     */
    private static final int DEFAULT_PLAY_ORDER = 1;

    /**
     * Compared with the namespace URI reported by SAX, so elements in any other namespace, or in
     * none, are ignored.
     */
    public static final String NCX_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/"; //$NON-NLS-1$
    public static final String NAV_POINT_ELEMENT_NAME = "navPoint"; //$NON-NLS-1$
    public static final String NAV_LABEL_ELEMENT_NAME = "navLabel"; //$NON-NLS-1$
    public static final String CONTENT_ELEMENT_NAME = "content"; //$NON-NLS-1$
    public static final String PLAY_ORDER_ATTRIBUTE_NAME = "playOrder"; //$NON-NLS-1$
    /**
     * Looked up by qualified name rather than by namespace URI and local name.
     */
    public static final String XML_LANG_ATTRIBUTE_NAME = "xml:lang"; //$NON-NLS-1$
    public static final String SRC_ATTRIBUTE_NAME = "src"; //$NON-NLS-1$

    /**
     * The XML parser.<br>
     * This is thread-safe.
     */
    private final SAXParser mParser;

    /**
     * The URI filter.<br>
     * You MUST NOT call SAXParser.parse(InputSource, DefaultHandler) with multiple threads on a single
     * instance of this class.
     */
    private final URIFilter mUriFilter;

    /**
     * Create a new instance.<br>
     *
     * @param uriFilter the instance which converts the absolute URI to the relative URI pointing a file in the archive(container).
     * @throws SAXException if failed in initializing the XML parser.
     */
    public NCXParser (URIFilter uriFilter) throws SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Without namespace awareness startElement would not get the namespace URI and local name
        // that the handler matches on, and no element would be recognised.
        parserFactory.setNamespaceAware(true);
        try {
            mParser = parserFactory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // A configuration failure is treated as a programming error, not as a SAXException the
            // caller could handle.
            throw new AssertionError(e);
        }

        mUriFilter = uriFilter;
    }

    /**
     * Parse an EPUB Navigation Control file from the given InputSource.<br>
     * You MUST NOT call this method with multiple threads on a single instance of this class.
     *
     * @param inputSource the InputSource of an EPUB Navigation Control file to be parsed.
     * @return the NCX interface which represents the successfully parsed file.
     * @throws IOException if I/O error occurred during reading the InputSource.
     * @throws SAXException if a XML syntax error was detected.
     */
    public NCX parse (final InputSource inputSource) throws IOException, SAXException {
        // A new handler per call, so nothing from an earlier document carries over. Only mParser
        // is shared, which is why concurrent calls are not allowed.
        ParserHandler handler = new ParserHandler(mUriFilter);
        mParser.parse(inputSource, handler);
        // Reached only when parse returns normally; a SAX or I/O error propagates and no NCX is
        // built.
        return handler.createNewNCX();
    }

    /**
     * The builder of the NCX.NavLabel interface.<br>
     *
     *
     * @see NCX.NavLabel
     * @see NCXParser
     */
    private static final class NavLabelBuilder {
        private String mLang;  // Nullable
        private final StringBuilder mText = new StringBuilder();

        /**
         * Create a new instance.<br>
         */
        public NavLabelBuilder () { }

        /**
         * Reset this builder.<br>
         */
        public void initialize () {
            mLang = null;
            mText.setLength(0);
        }

        /**
         * Sets the value of xml:lang attribute of the next NavLabel to be created.<br>
         *
         * @param lang the value of the xml:lang attribute.
         * @see NCX.NavLabel#NavLabel(String, String)
         */
        public void setLang (final String lang) {
            mLang = lang;
        }

        /**
         * Add the given text to the content of the next NavLabel to be created.<br>
         *
         * @param ch characters from a XML document
         * @param start start position in the character array
         * @param length number of characters to use from the character array
         */
        public void addText (final char[] ch, final int start, final int length) {
            mText.append(ch, start, length);
        }

        /**
         * Create a new NavLabel instance from the content and attribute values
         * which were previously fed to this Builder.<br>
         * The content of this Builder is kept; call initialize() before feeding
         * another set of contents and attribute values to this Builder.<br>
         *
         * @return a new NavLabel instance.
         * @see NCX.NavLabel
         */
        public NCX.NavLabel createNavLabel () {
            String text = mText.toString();
            // Whitespace around the label text, such as the indentation around a text child, is
            // dropped. A label with no text becomes "".
            text = text.trim();
            return new NCX.NavLabel(mLang, text);
        }
    }

    /**
     * The builder of the NCX.NavPoint interface.<br>
     *
     *
     * @see NCX.NavPoint
     * @see NCXParser
     */
    private static final class NavPointBuilder {
        private final List<NCX.NavLabel> mNavLabels = new ArrayList<NCX.NavLabel>(1);
        private URI mUri;
        private int mNestLevel;
        private int mPlayOrder;

        /**
         * Create a new instance with its initialized state.<br>
         */
        public NavPointBuilder () {
            initialize();
        }

        /**
         * Reset this builder to create a new NavPoint.<br>
         */
        public void initialize () {
            mNestLevel = 0;
            // Defaults of 1 and EMPTY_URI let a navPoint without playOrder or content still
            // produce a valid NavPoint.
            mPlayOrder = DEFAULT_PLAY_ORDER;
            mNavLabels.clear();
            mUri = EMPTY_URI;
        }

        /**
         * Sets the nest level of the NavPoint to be created by this builder.<br>
         *
         * @param nestLevel an integer which is greater than or equal to zero.
         * @throws IllegalArgumentException if nestLevel is less than zero.
         * @see NCX.NavPoint#NavPoint(int, int, List, URI)
         */
        public void setNestLevel (final int nestLevel) {
            if (nestLevel < 0) throw new IllegalArgumentException();
            mNestLevel = nestLevel;
        }

        /**
         * Sets the play-order of the NavPoint to be created by this builder.<br>
         *
         * @param playOrder an integer which is greater than zero.
         * @throws IllegalArgumentException if playOrder is less than or equal to zero.
         * @see NCX.NavPoint#NavPoint(int, int, List, URI)
         */
        public void setPlayOrder (final int playOrder) {
            if (playOrder <= 0) throw new IllegalArgumentException();
            mPlayOrder = playOrder;
        }

        /**
         * Add the given NavLabel to the NavLabel set of the next NavPoint.<br>
         *
         * @param navLabel the NavLabel instance to be added to this builder.
         * @throws NullPointerException if navLabel is null.
         * @see NCX.NavPoint#NavPoint(int, int, List, URI)
         */
        public void addNavLabel (final NCX.NavLabel navLabel) {
            if (navLabel == null) throw new NullPointerException();
            mNavLabels.add(navLabel);
        }

        /**
         * Sets the given URI of the next NavPoint.<br>
         *
         * @param uri the URI of the NavPoint to be created.
         * @throws NullPointerException if uri is null.
         * @see NCX.NavPoint#NavPoint(int, int, List, URI)
         */
        public void setURI (final URI uri) {
            if (uri == null) throw new NullPointerException();
            mUri = uri;
        }

        /**
         * Create a new NavPoint instance from the attribute values
         * which were previously fed to this Builder.<br>
         * The content of this Builder is kept; call initialize() before feeding
         * another set of contents and attribute values to this Builder.<br>
         *
         * @return a new NavPoint instance.
         * @see NCX.NavPoint
         */
        public NCX.NavPoint createNavPoint () {
            // Copied before wrapping, so the returned NavPoint does not change when the builder is
            // reinitialised and reused.
            List<NCX.NavLabel> navLabels = new ArrayList<NCX.NavLabel>(mNavLabels);
            navLabels = Collections.unmodifiableList(navLabels);
            return new NCX.NavPoint(mNestLevel, mPlayOrder, navLabels, mUri);
        }
    }

    /**
     * The SAX parser handler.<br>
     *
     *
     */
    private static final class ParserHandler extends DefaultHandler {
        private final URIFilter mUriFilter;
        /**
         * Number of navPoint elements currently open. A top-level navPoint records 0.
         */
        private int mNavPointNestLevel;
        private final NavPointBuilder mNavPointBuilder;
        /**
         * True from the start of a navPoint until its NavPoint has been added to mNavPoints. This
         * prevents a second emission.
         */
        private boolean mHasUncreatedNavPoint;
        private final NavLabelBuilder mNavLabelBuilder;
        /**
         * True only between the start and end of a navLabel element, so text outside labels is not
         * collected.
         */
        private boolean mIsParsingNavLabel;
        private final List<NCX.NavPoint> mNavPoints;

        /**
         * Create a instance parsing from the beginning of an EPUB Navigation Control file.<br>
         *
         * @param uriFilter the URI filter.
         */
        public ParserHandler (final URIFilter uriFilter) {
            mNavPointNestLevel = 0;
            mNavPointBuilder = new NavPointBuilder();
            mHasUncreatedNavPoint = false;
            mNavLabelBuilder = new NavLabelBuilder();
            mIsParsingNavLabel = false;
            mNavPoints = new ArrayList<NCX.NavPoint>();

            mUriFilter = uriFilter;
        }

        /**
         * Never loads external entities or DTDs referred by the document.
         *
         * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
         */
        @Override
        public InputSource resolveEntity (final String publicId, final String systemId)
                throws IOException, SAXException {
            // An empty source means the parser reads no external DTD or entity at all.
            return new InputSource(new StringReader(""));
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
         */
        @Override
        public void startElement (final String uri, final String localName,
                final String qName, final Attributes attributes) throws SAXException {
            if (uri.contentEquals(NCX_NAMESPACE)) {
                // NCX element
                if        (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                    startNavPointElement(attributes);
                } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                    startNavLabelElement(attributes);
                } else if (localName.contentEquals(CONTENT_ELEMENT_NAME  )) {
                    startContentElement(attributes);
                }
            }
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the navPoint element of the E.N.C. file.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startNavPointElement (final Attributes attrs) {
            // first, save the previous NavPoint
            finishCurrentNavPoint();

            // start to parse new NavPoint
            mHasUncreatedNavPoint = true;
            // Must follow finishCurrentNavPoint(), which reads the builder state of the previous
            // navPoint.
            mNavPointBuilder.initialize();

            // set nest level
            mNavPointBuilder.setNestLevel(mNavPointNestLevel);

            // set playOrder
            int playOrder = extractPlayOrder(attrs);
            mNavPointBuilder.setPlayOrder(playOrder);

            // Incremented after the level is recorded, so a navPoint stores the depth of its
            // parent. For example, a top-level navPoint gets 0 and its child gets 1.
            mNavPointNestLevel++;
        }

        /**
         * The internal method of
         * {@link #startNavPointElement(org.xml.sax.Attributes)}.<br>
         */
        private void finishCurrentNavPoint () {
            // A parent navPoint is emitted when its first child starts. The flag is then false at
            // the parent's own end, so the parent is not added twice. The list is therefore in
            // document order with parents before children. A navLabel or content that follows a
            // child never reaches the parent.
            if (mHasUncreatedNavPoint) {
                // create NavPoint from the content parsed by the builder
                NCX.NavPoint navPoint = mNavPointBuilder.createNavPoint();

                // add the NavPoint to the NavPoint list
                mNavPoints.add(navPoint);

                mHasUncreatedNavPoint = false;
            }
        }

        /**
         * The internal method of
         * {@link #startNavPointElement(org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the navPoint element of the E.N.C. file.
         * @return playOrder to order the NavPoint. It is greater than zero.
         * @see #startNavPointElement(org.xml.sax.Attributes)
         */
        private int extractPlayOrder (final Attributes attrs) {
            int playOrder = DEFAULT_PLAY_ORDER;
            // Integer.parseInt rejects surrounding spaces and values beyond int range. For
            // example, " 2 " and "99999999999" both fall back to 1.
            String playOrderString = attrs.getValue(PLAY_ORDER_ATTRIBUTE_NAME);
            if (playOrderString != null) {
                try {
                    playOrder = Integer.parseInt(playOrderString);
                } catch (NumberFormatException e) {
                    // ignore the invalid value (string)
                    playOrder = DEFAULT_PLAY_ORDER;
                }
            }
            // Catches parsed values such as "0" or "-3".
            if (playOrder <= 0) playOrder = DEFAULT_PLAY_ORDER;

            return playOrder;
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the navLabel element of the E.N.C. file.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startNavLabelElement (final Attributes attrs) {
            // prepare builder for new NavLabel
            mIsParsingNavLabel = true;
            // Cleared for every navLabel, so each NavLabel holds only its own text and xml:lang.
            mNavLabelBuilder.initialize();

            // feed xml:lang attribute value to the builder
            String langStr = attrs.getValue(XML_LANG_ATTRIBUTE_NAME);
            // Null when the label has no xml:lang.
            mNavLabelBuilder.setLang(langStr);
        }

        /**
         * The internal method of
         * {@link #startElement(String, String, String, org.xml.sax.Attributes)}.<br>
         *
         * @param attrs the attributes of the content element of the E.N.C. file.
         * @see #startElement(String, String, String, org.xml.sax.Attributes)
         */
        private void startContentElement (final Attributes attrs) {
            // parse the URI of the NavPoint
            URI uri = null;
            String srcStr = attrs.getValue(SRC_ATTRIBUTE_NAME);
            if (srcStr != null) {
                // The filter may return null, and that case is handled below.
                uri = mUriFilter.filter(srcStr);
            }
            if (uri == null) {
                // setURI rejects null, so a missing or rejected src becomes the empty URI. If a
                // navPoint has several content elements, the last one wins.
                uri = EMPTY_URI;
            }

            // feed the value to the builder
            mNavPointBuilder.setURI(uri);
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
         */
        @Override
        public void endElement (final String uri, final String localName, final String qName)
                throws SAXException {
            // Only navPoint and navLabel need end handling; content is handled entirely at its
            // start.
            if (uri.contentEquals(NCX_NAMESPACE)) {
                // NCX element
                if        (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                    endNavPointElement();
                } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                    endNavLabelElement();
                }
            }
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endNavPointElement () {
            // Emits a navPoint that had no child navPoint; for a parent this does nothing.
            finishCurrentNavPoint();
            // Decrement the nest level to catch up with the nest level of the next NavPoint,
            // only if there is a previous NavPoint.
            if (mNavPointNestLevel > 0) {
                mNavPointNestLevel--;
            }
        }

        /**
         * The internal method of
         * {@link #endElement(String, String, String)}.<br>
         *
         * @see #endElement(String, String, String)
         */
        private void endNavLabelElement () {
            if (mIsParsingNavLabel) {
                // parse of a NavLabel finished
                // create NavLabel and feed it to the NavPoint Builder
                NCX.NavLabel navLabel = mNavLabelBuilder.createNavLabel();
                // A navLabel outside an open navPoint goes into a builder whose NavPoint was
                // already created, and the next initialize() discards it.
                mNavPointBuilder.addNavLabel(navLabel);
                mIsParsingNavLabel = false;
            }
        }

        /**
         * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
         */
        @Override
        public void characters (final char[] ch, final int start, final int length)
                throws SAXException {
            if (mIsParsingNavLabel) {
                // A single text node may arrive in several chunks, so the chunks are appended.
                mNavLabelBuilder.addText(ch, start, length);
            }
        }

        /**
         * Create the NCX interface from the parsed EPUB Navigation Control file.<br>
         *
         * @return the NCX interface which represents the successfully parsed document.
         */
        public NCX createNewNCX () {
            // Wrapped without copying. The handler is local to one parse() call and is not fed
            // again, so the list no longer changes.
            List<NCX.NavPoint> navPoints = Collections.unmodifiableList(mNavPoints);
            return new NCX(navPoints);
        }
    }
}
