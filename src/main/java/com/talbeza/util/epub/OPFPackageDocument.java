/*
 * Reads one EPUB package document from a stream with a SAX parser and keeps the manifest, spine,
 * title, creators, date, toc and nav references, page progression direction and layout metadata.
 * The constructor registers many small handlers on a ChainedHandler. That handler passes each SAX
 * event to all of them in order, and each one watches one element or one meta property and writes
 * to the shared fields. Each spine itemref becomes an OPFItemRef with a SpreadLayoutSpec when the
 * parser reaches it. The spec combines the itemref's own properties, the document-wide meta values
 * and computed defaults, so the prefixes, manifest and metadata must come earlier in the document
 * than the spine to apply. After construction the getters read these fields, and fallback chains
 * are walked with FallbackChainIterator each time an item is asked for, stopping at the first
 * supported media type.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.talbeza.util.epub.SpreadLayoutSpec.AccessOrientation;
import com.talbeza.util.epub.SpreadLayoutSpec.AccessScroll;
import com.talbeza.util.epub.SpreadLayoutSpec.DeviceOrientation;
import com.talbeza.util.epub.SpreadLayoutSpec.PageSide;
import com.talbeza.util.epub.SpreadLayoutSpec.PageSpread;
import com.talbeza.util.epub.SpreadLayoutSpec.RenditionLayout;
import com.talbeza.util.epub.SpreadLayoutSpec.RenditionSpread;

/**
 * All state is filled by the constructor; no public method changes it afterwards, and fallback
 * chains are resolved again on every lookup.
 */
public class OPFPackageDocument {
    /**
     * Property tokens without a colon are expanded against this IRI, so a bare nav or
     * page-spread-left lands in this vocabulary.
     */
    public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";
    public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
    public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
    public static final String ACCESS_IRI_PREFIX = "http://www.access-company.com/2012/layout#";

    /**
     * Compile-time switch for every branch that collects or applies the mSonyLayout* values; when
     * false those metas are not collected and the orientation fallback skips them.
     */
    public static final boolean SUPPORT_SONY_EXTENSION = true;
    
    /**
     * Maps a prefix name to its IRI for expandPropertyToIRI; seeded with five entries by the
     * constructor, then added to or overridden by the package element's prefix attribute.
     */
    private final Map<String, String> mPrefixes = new HashMap<String, String>();
    /**
     * Starts as an empty array and is replaced at endDocument by the creator texts in document
     * order.
     */
    private String[] mCreators = new String[0];
    private Date mDefaultDate;
    private String mDefaultTitle;
    /**
     * Keyed by item id; a later item with the same id replaces the earlier one.
     */
    private final Map<String, OPFItem> mManifest = new HashMap<String, OPFItem>();
    private OPFItemRef mToc = null;
    /**
     * Set by each manifest item whose properties contain nav, so the last such item wins.
     */
    private OPFItem mNav = null;
    /**
     * Every itemref that has an idref, in document order, including refs whose items are missing
     * or of unsupported type; getSpaineDefault filters those out.
     */
    private final List<OPFItemRef> mSpine = new ArrayList<OPFItemRef>();
    /**
     * Null when the spine has no page-progression-direction or its value is neither ltr nor rtl.
     */
    private PageProgressionDirection mPageProgressionDirection = null;

    public OPFPackageDocument(InputStream is) throws IOException {
        // Seeded before parsing so that parsePrefixes, run on the package start tag, can override
        // any of these names.
        mPrefixes.put("dcterms", "http://purl.org/dc/terms/");
        mPrefixes.put("marc", "http://id.loc.gov/vocabulary/");
        mPrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
        mPrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
        mPrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        if (is == null) {
            throw new NullPointerException();
        }
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            SAXParser saxParser = parserFactory.newSAXParser();
            // Every SAX event goes to each handler below in the order added. The itemref handler
            // reads mManifest and the meta fields as they stand when the itemref is reached, so
            // document order, not handler order, decides what a spine entry sees.
            ChainedHandler handler = new ChainedHandler();
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    // Elements are matched by local name only, so the namespace is ignored;
                    // setNamespaceAware(true) is what makes localName non-empty.
                    if (localName.equals("package")) {
                        // parse prefixes
                        String prefix = attributes.getValue("prefix");
                        parsePrefixes(prefix);
                        // TODO: support version attribute handling
                    }
                }
            });
            // Matches any element with local name title; after the first one delivers its text the
            // handler opens no more buffers, so the first title is kept.
            handler.add(new SimpleCharactorsHandler("title") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mDefaultTitle = charactors;
                    deactivate(); // XXX: only first title is set
                }
            });
            // Collects every creator text; the list becomes mCreators only once the document ends.
            handler.add(new SimpleCharactorsHandler("creator") {
                private List<String> mCreatorTmpList = new ArrayList<String>();
                @Override
                protected void onFindCharactors(String charactors) {
                    mCreatorTmpList.add(charactors);
                }
                @Override
                public void endDocument() throws SAXException {
                    // toArray with the zero-length array allocates a new array sized to the list;
                    // with no creators the same empty array stays in place.
                    mCreators = mCreatorTmpList.toArray(mCreators);
                }
            });
            // Only the first date element counts; if none of the formats parses it, mDefaultDate
            // stays null and later dates are still ignored.
            handler.add(new SimpleCharactorsHandler("date") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mDefaultDate = parseDataString(charactors);
                    deactivate(); // XXX: only first date is set
                }
            });
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    if (localName.equals("item")) {
                        String id = attributes.getValue("id");
                        String mediaType = attributes.getValue("media-type");
                        String href = attributes.getValue("href");
                        String fallback = attributes.getValue("fallback");
                        // An item lacking id, href or media-type is skipped entirely, so it can
                        // neither be looked up by id nor become the nav item.
                        if (id != null && href != null & mediaType != null) {
                            OPFItem item = new OPFItem(id, mediaType, href, fallback);
                            mManifest.put(id, item);
                            String properties = attributes.getValue("properties");
                            // Matches a bare nav token or any prefixed token whose prefix expands
                            // to the same IRI.
                            if (containedInList(DEFAULT_IRI_PREFIX + "nav", properties)) {
                                mNav = item;
                            }
                        }
                    }
                }
            });

            // Each MetaPropertyHandler reacts only to a meta whose property expands to its IRI.
            // None is deactivated, so a repeated meta overwrites the earlier value. The values
            // stored here are the document-wide level consulted by the get*FromProperties methods.
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "layout") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mRenditionLayout = RenditionLayout.convert(charactors);
                }
            });
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "spread") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mRenditionSpread = RenditionSpread.convert(charactors);
                }
            });
            handler.add(new MetaPropertyHandler(ACCESS_IRI_PREFIX + "scroll") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mAccessScroll = AccessScroll.convert(charactors);
                }
            });
            handler.add(new MetaPropertyHandler(ACCESS_IRI_PREFIX + "orientation") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mAccessOrientation = AccessOrientation.convert(charactors);
                }
            });
            if (SUPPORT_SONY_EXTENSION) {
                addSonyLayoutHandler(handler);
            }
            handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "orientation") {
                @Override
                protected void onFindCharactors(String charactors) {
                    mRenditionOrientation = DeviceOrientation.convert(charactors);
                }
            });

            handler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    if (localName.equals("itemref")) {
                        String idref = attributes.getValue("idref");
                        String linear = attributes.getValue("linear");
                        String properties = attributes.getValue("properties");
                        // A missing linear attribute counts as linear, and so does the exact value
                        // yes; no or any other text makes the ref non-linear.
                        boolean isLinear = linear == null || linear.equals("yes");
                        if (idref != null) {
                            ViewportProperties vpp = null;
                            if (SUPPORT_SONY_EXTENSION) {
                                // The viewport is the document-wide meta value as it stands now,
                                // so every itemref after that meta is given the same viewport.
                                String viewport = mSonyLayoutViewport;
                                if (viewport != null) {
                                    vpp = ViewportProperties.parse(viewport);
                                }
                            }
                            // Null when the idref, or every item on its fallback chain, is missing
                            // or of unsupported type; createSpreadLayoutSpec then cannot pick the
                            // image-type default.
                            OPFItem item = getFallbackItem(idref);
                            SpreadLayoutSpec spreadLayoutSpec =
                                createSpreadLayoutSpec(properties, item, vpp);
                            // The spec is fixed at this point; meta elements that appear after
                            // this itemref do not change it.
                            OPFItemRef itemRef = new OPFItemRef(idref, isLinear, spreadLayoutSpec);
                            mSpine.add(itemRef);
                        }
                    }
                }
            });
            handler.add(new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName,
                        Attributes attributes) throws SAXException {
                    if (localName.equals("spine")) {
                        String idref = attributes.getValue("toc");
                        if (idref != null) {
                            // Built with the one-argument constructor, so the toc ref is
                            // non-linear and carries SpreadLayoutSpec.DEFAULT.
                            mToc = new OPFItemRef(idref);
                        }
                        String ppd = attributes.getValue("page-progression-direction");
                        if (ppd != null) {
                            mPageProgressionDirection = stringToPageProgressionDirection(ppd);
                        }
                    }
                }

                private PageProgressionDirection stringToPageProgressionDirection(
                        String charactors) {
                    // Case-sensitive: LTR or default both give null.
                    return charactors.equals("ltr") ? PageProgressionDirection.LEFT_TO_RIGHT :
                            charactors.equals("rtl") ? PageProgressionDirection.RIGHT_TO_LEFT
                                    : null;
                }

            });
            saxParser.parse(is, handler);
        } catch (ParserConfigurationException e) {
            // A parser factory that cannot be configured is rethrown as an Error instead of a
            // checked exception.
            throw new Error(e);
        } catch (SAXException e) {
            // FALL THROUGH
        } finally {
            // Runs after a normal end, after a swallowed SAXException, and before an IOException
            // propagates. After a SAXException the fields keep whatever the handlers had set up to
            // that point.
            is.close();
        }
    }

    /**
     * Adds the five SONY_LAYOUT_IRI_PREFIX meta handlers. They only store values, which the
     * itemref handler, getOrientationFromProperties and createSpreadLayoutSpec read when each
     * itemref is built.
     */
    private void addSonyLayoutHandler(ChainedHandler handler) {
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "orientation") {
            @Override
            protected void onFindCharactors(String charactors) {
                mSonyLayoutOrientation = DeviceOrientation.convert(charactors);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "page-spread") {
            @Override
            protected void onFindCharactors(String charactors) {
                mSonyLayoutPageSpread = PageSpread.convertSonyLayout(charactors);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "fixed-layout") {
            @Override
            protected void onFindCharactors(String charactors) {
                // parseBoolean is true only for true in any letter case, so text such as yes gives
                // false.
                mIsSonyLayoutFixedLayout = Boolean.parseBoolean(charactors);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "overflow-scroll") {
            @Override
            protected void onFindCharactors(String charactors) {
                mIsSonyLayoutOverflowScroll = Boolean.parseBoolean(charactors);
            }
        });
        handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "viewport") {
            @Override
            protected void onFindCharactors(String charactors) {
                mSonyLayoutViewport = charactors;
            }
        });
    }

    
    
    /**
     * Tests left, then right, then center, so when a list holds several of them, left beats right
     * beats center regardless of token order. Left and right are matched in the default vocabulary
     * as bare tokens, while center needs a prefix that maps to RENDITION_IRI_PREFIX.
     */
    private PageSide getPageSideFromProperties(String properties) {
        return containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", properties) ?
                PageSide.LEFT :
                containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", properties) ?
                        PageSide.RIGHT :
                        containedInList(RENDITION_IRI_PREFIX + "page-spread-center", properties) ?
                                PageSide.CENTER :
                            PageSide.DEFAULT;
    }

    /**
     * Resolves orientation in this order: an orientation-* token on the itemref, the rendition
     * orientation meta, the SONY_LAYOUT_IRI_PREFIX orientation meta, then BOTH. For example, with
     * no itemref token, no rendition meta and a defined value in the latter meta, that value is
     * used.
     */
    private DeviceOrientation getOrientationFromProperties(String properties) {
        DeviceOrientation result;
        
        result = DeviceOrientation.convert(
                    getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties));
        
        // orientation優先順位
        if (result == DeviceOrientation.UNDEFINED) {
            if (mRenditionOrientation != DeviceOrientation.UNDEFINED) {
                result = mRenditionOrientation;
            } else {
                if (SUPPORT_SONY_EXTENSION) {
                    if (mSonyLayoutOrientation != DeviceOrientation.UNDEFINED) {
                        result = mSonyLayoutOrientation;
                    } else {
                        result = DeviceOrientation.BOTH;
                    }
                }
                else {
                    result = DeviceOrientation.BOTH;
                }
            }
        }
        return result;
    }

    /**
     * Same three levels as the methods below: a layout-* token on the itemref, then the
     * document-wide layout meta, then the caller's default. The token lookup may return null,
     * which is passed to convert unchanged.
     */
    private RenditionLayout getRenditionLayoutFromProperties(String properties, RenditionLayout defaultValue) {
        RenditionLayout result;
        
        result = RenditionLayout.convert(
                    getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties));
        
        // layout優先順位
        if (result == RenditionLayout.UNDEFINED) {
            if (mRenditionLayout != RenditionLayout.UNDEFINED) {
                result = mRenditionLayout;
            } else {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * Itemref spread-* token first, then the spread meta, then defaultValue.
     */
    private RenditionSpread getRenditionSpreadFromProperties(String properties, RenditionSpread defaultValue) {
        RenditionSpread result;
        
        result = RenditionSpread.convert(
                    getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties));
        
        // spread優先順位
        if (result == RenditionSpread.UNDEFINED) {
            if (mRenditionSpread != RenditionSpread.UNDEFINED) {
                result = mRenditionSpread;
            } else {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * Itemref scroll-* token under ACCESS_IRI_PREFIX first, then the scroll meta, then
     * defaultValue.
     */
    private AccessScroll getAccessScrollFromProperties(String properties, AccessScroll defaultValue) {
        AccessScroll result;
        
        result = AccessScroll.convert(
                    getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "scroll", properties));
        
        // scroll優先順位
        if (result == AccessScroll.UNDEFINED) {
            if (mAccessScroll != AccessScroll.UNDEFINED) {
                result = mAccessScroll;
            } else {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * Itemref orientation-* token under ACCESS_IRI_PREFIX first, then that orientation meta, then
     * defaultValue; this is separate from the DeviceOrientation resolved above.
     */
    private AccessOrientation getAccessOrientationFromProperties(String properties, AccessOrientation defaultValue) {
        AccessOrientation result;
        
        result = AccessOrientation.convert(
                    getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "orientation", properties));
        
        // orientation優先順位
        if (result == AccessOrientation.UNDEFINED) {
            if (mAccessOrientation != AccessOrientation.UNDEFINED) {
                result = mAccessOrientation;
            } else {
                result = defaultValue;
            }
        }
        return result;
    }
    
    /**
     * Document-wide values set by the meta handlers; UNDEFINED means no matching meta has been
     * seen yet, which lets the get*FromProperties methods fall through to their next level.
     */
    private RenditionLayout mRenditionLayout = RenditionLayout.UNDEFINED;
    private RenditionSpread mRenditionSpread = RenditionSpread.UNDEFINED;
    private AccessScroll mAccessScroll = AccessScroll.UNDEFINED;
    private AccessOrientation mAccessOrientation = AccessOrientation.UNDEFINED;
    private DeviceOrientation mRenditionOrientation = DeviceOrientation.UNDEFINED;
    // Sony固有指定用変数
    private DeviceOrientation mSonyLayoutOrientation = DeviceOrientation.UNDEFINED;
    /**
     * AUTO until a page-spread meta is read. The value is copied as is into every SpreadLayoutSpec
     * and also chooses the default spread in createSpreadLayoutSpec.
     */
    private PageSpread mSonyLayoutPageSpread = PageSpread.AUTO;
    private boolean mIsSonyLayoutFixedLayout = false;
    private boolean mIsSonyLayoutOverflowScroll = false;
    /**
     * Raw meta text, parsed for each itemref by ViewportProperties.parse.
     */
    private String mSonyLayoutViewport = null;

    /**
     * Chooses only the defaults passed to createDefaultSpreadLayoutSpec; itemref tokens and
     * document-wide metas still override them there.
     */
    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, OPFItem item,
            ViewportProperties vpp) {
        // Overflow-scroll fixes every default: pre-paginated layout, no spread, scroll and
        // orientation both. Viewport, image type, fixed-layout and page-spread are then not
        // consulted for defaults.
        if (SUPPORT_SONY_EXTENSION && mIsSonyLayoutOverflowScroll) {
            return createDefaultSpreadLayoutSpec(
                    properties,
                    vpp,
                    RenditionLayout.PREPAGINATED,
                    RenditionSpread.NONE,
                    AccessScroll.BOTH,
                    AccessOrientation.BOTH
            );
        } else {
            RenditionLayout defaultRenditionLayout = RenditionLayout.REFLOWABLE;
            RenditionSpread defaultRenditionSpread = RenditionSpread.AUTO;
            AccessScroll defaultAccessScroll = AccessScroll.NONE;
            AccessOrientation defaultAccessOrientation = AccessOrientation.BOTH;
            
            // A viewport with a positive width or height, or an image item, makes the default
            // pre-paginated. For example, width 0 and height 0 leave it reflowable unless the item
            // is an image.
            if (vpp != null && (vpp.getWidth() > 0 || vpp.getHeight() > 0)) {
                defaultRenditionLayout = RenditionLayout.PREPAGINATED;
            }
            else if (item != null && isImageType(item.getMediaType())) {
                defaultRenditionLayout = RenditionLayout.PREPAGINATED;
            }
            if (SUPPORT_SONY_EXTENSION) {
            // Fixed-layout forces pre-paginated even for an item that would otherwise default to
            // reflowable.
            if (mIsSonyLayoutFixedLayout) {
                defaultRenditionLayout = RenditionLayout.PREPAGINATED;
            }
            // FULL gives no spread and DOUBLE gives both; any other value keeps AUTO.
            switch (mSonyLayoutPageSpread) {
            case FULL:
                defaultRenditionSpread = RenditionSpread.NONE;
                break;
            case DOUBLE:
                defaultRenditionSpread = RenditionSpread.BOTH;
                break;
            }
            }
            
            return createDefaultSpreadLayoutSpec(
                    properties,
                    vpp,
                    defaultRenditionLayout,
                    defaultRenditionSpread,
                    defaultAccessScroll,
                    defaultAccessOrientation
            );
        }
    }

    /**
     * Resolves the six per-itemref values and bundles them with the document-wide page spread and
     * the viewport. When properties is null the page side is DEFAULT and the other values come
     * from the metas or the defaults.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(
            String properties,
            ViewportProperties vpp,
            RenditionLayout defaultRenditionLayout,
            RenditionSpread defaultRenditionSpread,
            AccessScroll defaultAccessScroll,
            AccessOrientation defaultAccessOrientation
    ) {
        PageSide side = getPageSideFromProperties(properties);
        DeviceOrientation orientation = getOrientationFromProperties(properties);
        RenditionLayout renditionLayout = getRenditionLayoutFromProperties(properties, defaultRenditionLayout);
        RenditionSpread renditionSpread = getRenditionSpreadFromProperties(properties, defaultRenditionSpread);
        AccessScroll accessScroll = getAccessScrollFromProperties(properties, defaultAccessScroll);
        AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultAccessOrientation);
        return new SpreadLayoutSpec(
                mSonyLayoutPageSpread,
                side,
                orientation,
                vpp,
                renditionLayout,
                renditionSpread,
                accessScroll,
                accessOrientation
        );
    }

    /**
     * Each match adds or replaces one entry, so a name given here overrides a seeded one. The
     * pattern needs at least one space after the colon: a: x b: y yields a and b, while a:x yields
     * nothing.
     */
    private void parsePrefixes(String value) {
        // value should be "NCName ':' IRI (S NCName ':' IRI)*"
        if (value != null) {
            Pattern p = Pattern.compile("(\\S+): +(\\S+)"); // ゆるい
            Matcher matcher = p.matcher(value);
            while (matcher.find()) {
                String name = matcher.group(1);
                String iri = matcher.group(2);
                mPrefixes.put(name, iri);
            }
        }
    }
    
    /**
     * Splits at the first colon. With no colon the token goes to the default vocabulary, so nav
     * becomes DEFAULT_IRI_PREFIX plus nav. With a prefix, its registered IRI is joined to the rest
     * of the token. An unregistered prefix gives null, so that token matches nothing in the
     * callers.
     */
    private String expandPropertyToIRI(String property) {
        String result;
        int indexOfColon = property.indexOf(':');
        if (indexOfColon < 0) {
            result = DEFAULT_IRI_PREFIX + property;
        }
        else {
            String prefix = property.substring(0, indexOfColon);
            String iri = mPrefixes.get(prefix);
            if (iri == null) {
                result = null;
            }
            else {
                String suffix = property.substring(indexOfColon + 1);
                result = iri + suffix;
            }
        }
        return result;
    }

    /**
     * True when any whitespace-separated token of list expands to exactly reference; a null list
     * gives false. Comparison happens after expansion, so a bare token and a prefixed form that
     * map to the same IRI both match.
     */
    private boolean containedInList (String reference, String list) {
        // str should be Array of "variable"
        boolean result = false;
        if (list != null) {
            String[] strarray = list.split("\\s+"); // XXX: ゆるい
            for (String s : strarray) {
                String iriString = expandPropertyToIRI(s);
                if (iriString != null && iriString.contentEquals(reference)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the remainder of the first token whose IRI starts with propertyPrefix plus a hyphen,
     * or null if none does. For example, with rendition mapped to RENDITION_IRI_PREFIX, the token
     * rendition:spread-landscape gives landscape for the spread prefix. A token with no hyphen
     * part, such as rendition:spread alone, does not match.
     */
    private String getValueFromItemrefProperties(String propertyPrefix, String itemProperties) {
        String result = null;
        String prefix = propertyPrefix + "-";
        if (itemProperties != null) {
            String[] strarray = itemProperties.split("\\s+"); // XXX: ゆるい
            for (String s : strarray) {
                String iriString = expandPropertyToIRI(s);
                if (iriString != null && iriString.startsWith(prefix)) {
                    result = iriString.substring(prefix.length());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds a new list on each call with the spine refs for which getFallbackItem finds a
     * supported item, in spine order; refs to missing or unsupported items are dropped.
     */
    public List<OPFItemRef> getSpaineDefault() {
        List<OPFItemRef>  result = new ArrayList<OPFItemRef>();
        for (OPFItemRef itemRef : mSpine) {
            OPFItem item = getFallbackItem(itemRef);
            if (item != null) {
                result.add(itemRef);
            }
        }
        return result;
    }

    public OPFItemRef getTOC() {
        return mToc;
    }

    public OPFItem getNavigationDocumentItem() {
        return mNav;
    }
    
    public PageProgressionDirection getPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    /**
     * Returns the index of the first linear ref in the given list, or 0 when the list is empty or
     * has none. For example, linear flags false, false, true give 2. The index refers to the list
     * passed in, such as the one from getSpaineDefault.
     */
    public static int getStartSpineIndex(List<OPFItemRef> spineList) {
        int result = 0;
        for (OPFItemRef itemRef : spineList) {
            if (itemRef.mIsLinear) {
                return result;
            }
            result++;
        }
        return 0;
    }
    
    /**
     * Direct manifest lookup by idref with no fallback walk; null for an unknown id.
     */
    public OPFItem getItem(OPFItemRef itemRef) {
        return mManifest.get(itemRef.mIdref);
    }
    public String getDefalutTitle() {
        return mDefaultTitle;
    }
    /**
     * Returns the array held by this object itself.
     */
    public String[] getCreators() {
        return mCreators;
    }
    public Date getDefaultDate() {
        return mDefaultDate;
    }

    /**
     * <p>This class represents an item in the manifest.</p>
     */
    public static class OPFItem {
        private final String mId;
        private final String mMediaType;
        private final String mHref;
        /**
         * Id of the next item to try; read directly by FallbackChainIterator and not exposed by a
         * getter.
         */
        private final String mFallback;

        
        public OPFItem(String mId, String mMediaType, String mHref, String mFallback) {
            this.mId = mId;
            this.mMediaType = mMediaType;
            this.mHref = mHref;
            this.mFallback = mFallback;
        }
        public String getId() {
            return mId;
        }
        public String getMediaType() {
            return mMediaType;
        }
        public String getHref() {
            return mHref;
        }
    }
    
    /**
     * <p>This class represents an item reference in the spine.</p>
     */
    public static class OPFItemRef {
        /**
         * Manifest id of the target item; the outer class reads it directly for lookups.
         */
        private final String mIdref;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * Used for the spine toc attribute: non-linear, with the default spec.
         */
        public OPFItemRef(String mIdref) {
            this(mIdref, false);
        }

        public OPFItemRef(String mIdref, boolean mIsLinear) {
            this(mIdref, mIsLinear, SpreadLayoutSpec.DEFAULT);
        }

        public OPFItemRef(String mIdref, boolean mIsLinear, SpreadLayoutSpec mSpreadLayoutSpec) {
            this.mIdref = mIdref;
            this.mIsLinear = mIsLinear;
            this.mSpreadLayoutSpec = mSpreadLayoutSpec;
        }
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }

    }

    /**
     * Tried from most to least specific, and the first that parses wins; formats without a zone
     * use the default time zone. parse(String) may stop before the end of the text, so trailing
     * text after a match is ignored. For example, a year and month alone fail the day pattern and
     * match yyyy-MM.
     */
    private static DateFormat[] sDataFormats = { // SimpleDataFormat is not thread safe.
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH"),
            new SimpleDateFormat("yyyy-MM-dd"),
            new SimpleDateFormat("yyyy-MM"),
            new SimpleDateFormat("yyyy")
    };

    /**
     * Returns null when no format parses the text.
     */
    private Date parseDataString(String charactors) {
        for (DateFormat parser : sDataFormats) {
            try {
                return parser.parse(charactors); // => Date
            } catch (ParseException e) {
                // FALL THROUGH
            }
        }
        return null;
    }

    public OPFItem getFallbackItem(OPFItemRef itemRef) {
        return getFallbackItem(itemRef.mIdref);
    }

    /**
     * Walks the fallback chain from idRef and returns the first item with a supported media type.
     * Returns null when idRef is not in the manifest or no item on the chain is supported. For
     * example, an unsupported A falling back to an xhtml B returns B.
     */
    public OPFItem getFallbackItem(String idRef) {
        FallbackChainIterator iter = new FallbackChainIterator(idRef);
        while (iter.hasNext()) {
            OPFItem item = iter.next();
            if (isSupportType(item.getMediaType())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Walks an item and its fallbacks. The walk ends when an item has no fallback, its fallback is
     * the start id or an id already visited, or its fallback id is not in the manifest.
     */
    private class FallbackChainIterator implements Iterator<OPFItem> {
        /**
         * Kept apart from mVisited so that a fallback pointing back to the start also ends the
         * walk.
         */
        private final String mStartId;
        private OPFItem mNextItem;
        /**
         * Fallback ids already followed; a failed add means the chain has looped.
         */
        private final Set<String> mVisited = new HashSet<String>();

        private FallbackChainIterator(String rootIdRef) {
            super();
            this.mStartId = rootIdRef;
            this.mNextItem = mManifest.get(rootIdRef);
        }

        @Override
        public boolean hasNext() {
            return mNextItem != null;
        }

        @Override
        public OPFItem next() {
            // Returns null instead of throwing once exhausted. The next item is chosen before
            // current is returned. With A falling back to B, B to C and C to B, visited becomes B
            // then C, C's fallback B then fails the add, and the walk ends after C.
            OPFItem current = this.mNextItem;
            if (current == null) {
                return null;
            }
            String nextIdRef = current.mFallback;
            if (nextIdRef == null || nextIdRef.equals(mStartId) || !mVisited.add(nextIdRef)) {
                this.mNextItem = null;
            } else {
                // A fallback id missing from the manifest leaves mNextItem null, which ends the
                // walk.
                this.mNextItem = mManifest.get(nextIdRef);
            }
            return current;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Scans only the refs kept by getSpaineDefault and returns the first whose chain holds an item
     * with exactly this href, of any media type. No path normalization is done, so the href must
     * match character for character.
     */
    public OPFItemRef findItemRefByHref(String href) {
        List<OPFItemRef> spainList = getSpaineDefault();
        for (OPFItemRef ref : spainList) {
            OPFItem item = findItemByHref(ref, href);
            if (item != null) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison; image types count as supported.
     */
    private boolean isSupportType(String mediaType) {
        return mediaType.equals("application/xhtml+xml")
                || mediaType.equals("application/x-dtbook+xml")
                || mediaType.equals("text/x-oeb1-document")
                || isImageType(mediaType);
    }
    
    private boolean isImageType(String mediaType) {
        return mediaType.equals("image/jpeg")
                || mediaType.equals("image/png")
                || mediaType.equals("image/gif")
                || mediaType.equals("image/svg+xml");
    }
    
    /**
     * Unlike getFallbackItem, media type is ignored here and only the href is compared.
     */
    private OPFItem findItemByHref(OPFItemRef ref, String href) {
        FallbackChainIterator iterator = new FallbackChainIterator(ref.mIdref);
        while(iterator.hasNext()) {
            OPFItem item = iterator.next();
            if (item.getHref().equals(href)){
                return item;
            }
        }
        return null;
    }

    /**
     * Passes each of the five overridden SAX events to every registered handler in insertion
     * order; other DefaultHandler events are not passed on. A SAXException from any handler skips
     * the remaining ones and ends the parse, which the constructor then swallows.
     */
    private static class ChainedHandler extends DefaultHandler {
        List<DefaultHandler> mHandlerChain = new ArrayList<DefaultHandler>();

        private void add(DefaultHandler handler) {
            mHandlerChain.add(handler);
        }

        // External entities are never loaded; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.characters(ch, start, length);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.endDocument();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.endElement(uri, localName, qName);
            }
        }

        @Override
        public void startDocument() throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.startDocument();
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            for (DefaultHandler handler : mHandlerChain) {
                handler.startElement(uri, localName, qName, attributes);
            }
        }
    }
    
    /**
     * Inner rather than static because expandPropertyToIRI reads this document's prefixes. Only a
     * meta whose property expands to mProp opens the buffer; endElement is inherited, so the text
     * is delivered at the closing meta tag.
     */
    private abstract class MetaPropertyHandler extends SimpleCharactorsHandler {
        private final String mProp;
        public MetaPropertyHandler(String property) {
            super("meta");
            mProp = property;
        }
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            String property = attributes.getValue("property");
            if (property != null) {
                String propertyIRI = expandPropertyToIRI(property);
                if (propertyIRI != null && propertyIRI.contentEquals(mProp)) {
                    super.startElement(uri, localName, qName, attributes);
                }
            }
        }
        
    }

    /**
     * Collects the text of one element named mTagName and passes it, trimmed, to onFindCharactors
     * at the element's end tag. Text inside nested child elements is included, because characters
     * appends whenever a buffer is open.
     */
    private static abstract class SimpleCharactorsHandler extends DefaultHandler {
        /**
         * Cleared by deactivate, which only stops new buffers from opening.
         */
        private boolean mIsActive;
        private final String mTagName;
        /**
         * Non-null only between a matching start tag and its end tag.
         */
        private StringBuffer mBuffer;

        SimpleCharactorsHandler(String tagName) {
            mTagName = tagName;
            mIsActive = true;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            // A start tag while a buffer is open does not restart it, so with same-named nested
            // elements the first inner end tag delivers the text and closes the buffer.
            if (mIsActive && localName.equals(mTagName) && mBuffer == null) {
                mBuffer = new StringBuffer();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mBuffer != null) {
                mBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals(mTagName) && mBuffer != null) {
                // Trims only spaces, tabs, CR and LF at both ends and keeps inner spacing; a
                // newline and two spaces before Title and a tab after it leave Title.
                String result = mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");
                onFindCharactors(result);
                mBuffer = null;
            }
        }

        protected abstract void onFindCharactors(String charactors);

        protected void deactivate() {
            mIsActive = false;
        }
    }

}
