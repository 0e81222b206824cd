package com.talbeza.util.epub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.talbeza.util.epub.OPFPackageDocument.OPFItem;
import com.talbeza.util.epub.OPFPackageDocument.OPFItemRef;

/**
 * Opens the package document lazily and keeps it. Accessors return an empty array, 0 or null
 * instead of throwing when content cannot be read.
 */
class EPUBPublicationImpl implements EPUBPublication {

    protected OCFContainer mContainer;
    protected OPFPackageDocument mPackageDocument;
    protected NCX mNCX;

    /**
     * Set on the first attempt whether or not it succeeds, so a package document that fails to
     * open is never read again.
     */
    private boolean mPackageDocumentOpened;
    private final URI mPackageDocumentPath;
	/**
	 * Also the base URI for resolving hrefs found inside the NCX.
	 */
	private URI mNCXFilePath;

    /**
     * Creates an EPUBPublicationImpl object defined by OCFContainer and argument {@code relativePath}.
     * 
     * @param container The OCFContainer which has this publication.
     * @param relativePath The path string to this publication file inside the container.
     * @throws IOException if this EPUB publication cannot be found or I/O error is occurred.
     */
    public EPUBPublicationImpl(OCFContainer container, String relativePath) throws IOException {
        mPackageDocumentOpened = false;
        mContainer = container;
        try {
            mPackageDocumentPath = validatePath(relativePath);
        } catch (URISyntaxException e) {
            // Reported as FileNotFoundException so callers deal only with IOException; the syntax
            // error stays as the cause.
            IOException e2 = new FileNotFoundException();
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Parses argument {@code pathString} as URI path of this instance's path
     * identification.  This instance uses it to communicate with its
     * containing OCF container.
     * 
     * @param pathString A string representation of a path.
     * @return The converted URI object.
     * @throws URISyntaxException if argument string does not comply with URI spec.
     * @complexity O(URI constructor)
     */
    private static URI validatePath(String pathString) throws URISyntaxException {
        URI result = new URI(pathString);
        if (!isValidPath(result)) {
            throw new URISyntaxException(
                    pathString, "Root file path must be a relative path");
        }
        return result;
    }

    /**
     * Converts argument URI to corresponding string representation,
     * if it is valid to be used in this publication.
     * 
     * @param pathUri A URI of a path.
     * @return {@code null} if the path is not valid to be used in this publication,
     *      or the corresponding string representation otherwise.
     * @complexity O(1)
     * 
     * @see #isValidPath
     */
    private static String toValidPathString(URI pathUri) {
    	return isValidPath(pathUri) ? pathUri.getPath() : null;
    }

    /**
     * Tests whether {@code path} is valid path in this publication,
     * or not.
     * 
     * @param path A URI object just for a path to be tested.
     * @return {@code true} if the argument is valid, {@code false} otherwise.
     * @complexity O(1)
     */
    private static boolean isValidPath(URI path) {
    	// openContent takes a plain relative path, and a query or fragment does not name an entry
    	// in the container.
    	return (isRelativeURI(path) && path.getRawQuery() == null &&
    			path.getRawFragment() == null);
    }

    /**
     * Tests whether the argument uri is a relative status or not.
     * @param uri The URI object to be tested. Can be null.
     * @return true if the argument is a relative URI.
     * @complexity O(1)
     */
    private static boolean isRelativeURI(URI uri) {
        // Also rejects network-path references such as "//host/a", which have an authority but no
        // scheme.
        return uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null &&
                uri.getRawPath() != null && !uri.getRawPath().startsWith("/");
    }

    /**
     * Resolves argument OPFItem as a path within this publication.  Returned
     * path is suitable for argument of {@link #mContainer}.openContent().
     * 
     * @param item OPFItem object referenced from this publication's package document.
     * @return URI object which identifies the OPFItem resource.
     *      Can be null.
     * @complexity O(1)
     * 
     * @see #mPackageDocument
     */
    private URI getItemFullPathURI(OPFItem item) {
    	URI result = null;
    	
        URI relativePath;
        try {
            relativePath = new URI(item.getHref());
        } catch (URISyntaxException e) {
            return result;
        }
		// Item hrefs are relative to the package document. Example: package "OEBPS/content.opf"
		// with href "text/ch1.xhtml" gives "OEBPS/text/ch1.xhtml", and "../a.xhtml" gives
		// "a.xhtml".
		result = mPackageDocumentPath.resolve(relativePath);
    	
        return result;
    }
    
    /**
     * Resolves argument OPFItem as a {@code String} object of path within
     * this publication.  Returned path is suitable for argument of
     * {@link #mContainer}.openContent().
     * 
     * @param item OPFItem object referenced from this publication's package document.
     * @return Path string to the OPFItem resource.
     *      Can be null.
     * @complexity O(1)
     * 
     * @see #getItemFullPathURI(OPFItem)
     */
    private String getItemFullPath(OPFItem item) {
    	URI pathUri = getItemFullPathURI(item);
    	// Null when the href fails to parse or the resolved URI is absolute or carries a query or
    	// fragment.
    	return toValidPathString(pathUri);
    }

    protected InputStream openOEBPSRootFile() throws IOException {
        return mContainer.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * Tells whether the package document is available, trying to open it at most once per
     * instance.
     */
    protected boolean openPackageDocument() {
        if (mPackageDocumentOpened) {
            if (mPackageDocument != null) {
                return true;
            } else {
                return false;
            }
        } else {
            // Marked before opening, so an exception or a null stream is not retried on later
            // calls.
            mPackageDocumentOpened = true;
            try {
                InputStream openOEBPSRootFile = openOEBPSRootFile();
                if (openOEBPSRootFile != null) {
                    try {
                        mPackageDocument = new OPFPackageDocument(openOEBPSRootFile);
                    } finally {
                        openOEBPSRootFile.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mPackageDocument != null) {
                return true;
            } else {
                return false;
            }

        }
    }
    
    /**
     * Reads the NCX named by the spine toc attribute. Any failure leaves mNCX null, so later calls
     * try again; the package document itself is not re-read.
     */
    protected void openNCX() {
        InputStream is = null;
        if (mNCX != null) return;
        if (!openPackageDocument()) return;
        OPFItemRef tocRef = mPackageDocument.getTOC();
        if (tocRef == null) return;
        OPFItem tocItem = mPackageDocument.getItem(tocRef);
        if (tocItem == null) return;
        mNCXFilePath = getItemFullPathURI(tocItem);
        if (mNCXFilePath == null) return;
        try {
        	is = mContainer.openContent(mNCXFilePath.getPath());
            if (is != null) {
            	// NCX hrefs resolve against the NCX file's own path, not against the package
            	// document.
            	URIFilter uriFilter = new RelativeURIFilter(mNCXFilePath);
                NCXParser ncxParser = new NCXParser(uriFilter);
                mNCX = ncxParser.parse(new InputSource(is));
            }
        } catch (IOException e) {
        } catch (SAXException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
    
    @Override
    public SpineItemRef[] getSpineList() {
        if (!openPackageDocument()) {
            return new SpineItemRef[0];
        }
        List<OPFItemRef> sourceList = mPackageDocument.getSpaineDefault();
        // One entry per spine itemref, in spine order. getStartSpineIndex indexes into the same
        // list, so the order must be kept.
        SpineItemRef[] result = new SpineItemRef[sourceList.size()];
        int cnt = 0;
        for (OPFItemRef spineItemRef : sourceList) {
            // The fallback chain is resolved here: href and media type come from the chosen item,
            // while the spread spec comes from the itemref.
            final OPFItem spineItem = mPackageDocument.getFallbackItem(spineItemRef);
            final String fullPath = getItemFullPath(spineItem);
            final String mediaType = spineItem.getMediaType();
            final SpreadLayoutSpec spec = spineItemRef.getSpreadLayoutSpec();
            result[cnt++] = new SpineItemRefImpl(fullPath, mediaType, spec);
        }

        return result;
    }
    
    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument()) return 0;
        List<OPFItemRef> spineList = mPackageDocument.getSpaineDefault();
        return OPFPackageDocument.getStartSpineIndex(spineList);
    }
    
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) return null;
        return mPackageDocument.getPageProgressionDirection();
    }
    
    @Override
    public String getDefaultTitle() {
        if (!openPackageDocument()) return null;
        return mPackageDocument.getDefalutTitle();
    }

    @Override
    public String[] getCreators() {
        if (!openPackageDocument()) return new String[0];
        return mPackageDocument.getCreators();
    }

    @Override
    public Date getDefaultDate() {
        if (!openPackageDocument()) return null;
        return mPackageDocument.getDefaultDate();
    }

    @Override
    public NavPoint[] getNavPoints() {
        openNCX();
        if (mNCX == null) {
            return new NavPoint[0];
        }
        NavPoint[] navPoints = mNCX.getSortedNavPoints();
        NavPoint[] result = new NavPoint[navPoints.length];
        System.arraycopy(navPoints, 0, result, 0, navPoints.length);
        return result;
    }
    
    @Override
	public String getNavigationDocumentPath() {
    	URI navDocUri = getNavigationDocumentURI();
    	return toValidPathString(navDocUri);
	}
    
    /**
     * May carry a fragment. getNavigationDocumentPath turns such a URI into null.
     */
    public URI getNavigationDocumentURI() {
    	if (!openPackageDocument()) {
    		return null;
    	}
    	
    	OPFItem navDocItem = mPackageDocument.getNavigationDocumentItem();
    	URI result = null;
    	if (navDocItem != null) {
    		result = getItemFullPathURI(navDocItem);
    	}
    	return result;
    }
    
    @Override
    public NavigationList[] getNavigationLists() {
        URI uri = getNavigationDocumentURI();
        InputStream inputStream = null;
        List<? extends NavigationList> result = null;
        try {
        	// A URI unusable as a container path leaves the stream null, and the method then
        	// returns null as for an unreadable document.
        	String path = toValidPathString(uri);
        	if (path != null) {
        		inputStream = mContainer.openContent(path);
        	}
            if (inputStream != null) {
                NavigationDocumentParser navigationDocumentParser = new NavigationDocumentParser();
                // Hrefs in the navigation document resolve against that document's own URI.
                URIFilter uriFilter = new RelativeURIFilter(uri);
                result = navigationDocumentParser.parse(uriFilter, new InputSource(inputStream));
            }
        } catch (IOException e) {
            // do nothing
        } catch (SAXException e) {
            // do nothing
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        // Null means the document is absent or unreadable. An empty array means it parsed but held
        // no navigation lists.
        if (result == null) {
            return null;
        } else {
            EPUBPublicationImpl.NavigationList[] navigationLists = new NavigationList[result.size()];
            result.toArray(navigationLists);
            return navigationLists;
        }
    }
    
    /**
     * Returns the first list, in document order, whose types include navigationType. The
     * navigation document is read and parsed again on every call.
     */
    @Override
    public NavigationList getNavigationList(String navigationType) {
        NavigationList[] navigationLists = getNavigationLists();
        if (navigationLists != null) {
            for (NavigationList nl : navigationLists) {
                for (String t : nl.getTypes()) {
                    if (t.contentEquals(navigationType)) {
                        return nl;
                    }
                }
            }
        }
        return null;
    }
    
    @Override
    public String findFallbackHref(String subpath) {
    	String result = null;
        if (subpath == null || !openPackageDocument()) return result;
        
        URI subpathUri;
        try {
        	subpathUri = validatePath(subpath);
        } catch (URISyntaxException e) {
        	return result;
        }
        
        URI relpath = mPackageDocumentPath.resolve(".").relativize(subpathUri);
        OPFItemRef spine = mPackageDocument.findItemRefByHref(relpath.getPath());
        
        if (spine != null) {
            OPFItem item = mPackageDocument.getFallbackItem(spine);
            if (item != null) {
            	result = getItemFullPath(item);
            }
        }
        return result;
    }

    protected static class SpineItemRefImpl implements SpineItemRef {
        private final String mHref;
        private final String mMediaType;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        public SpineItemRefImpl(String href, String mediaType, SpreadLayoutSpec spreadLayoutSpec) {
            this.mHref = href;
            this.mMediaType = mediaType;
            this.mSpreadLayoutSpec = spreadLayoutSpec;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }
    }
	
    /**
     * Resolves hrefs found in a document against that document's URI. An href that fails to parse
     * maps to null instead of aborting the parse.
     */
    private static final class RelativeURIFilter implements URIFilter {
    	
    	private final URI mBaseUri;
    	
    	public RelativeURIFilter(URI baseUri) {
    		// Checked here so that a missing base fails at construction rather than on the first
    		// filter call.
    		if (baseUri == null) {
    			throw new NullPointerException();
    		}
    		mBaseUri = baseUri;
    	}

		@Override
		public URI filter(String uri) {
			URI uriObj;
			try {
				uriObj = new URI(uri);
			} catch (URISyntaxException e) {
				return null;
			}
			return mBaseUri.resolve(uriObj);
		}
    	
    }

	/**
	 * Null and empty both give the shared empty list. Otherwise the list is copied, so later
	 * changes to origin are not seen.
	 */
	public static <T> List<T> toUnmodifiableList(List<T> origin) {
		List<T> result;
		if (origin == null || origin.isEmpty()) {
			result = Collections.emptyList();
		} else {
			List<T> copied = new ArrayList<T>(origin);
			result = Collections.unmodifiableList(copied);
		}
		return result;
	}
	
    public static final class NavigationListImpl implements NavigationList {

    	private final String mHeading;
		private final List<? extends NavigationItem> mItems;
    	private final List<String> mTypes;

    	public NavigationListImpl(String heading, List<? extends NavigationItem> items, List<String> types) {
    		this.mHeading = heading;
    		this.mItems = toUnmodifiableList(items);
    		this.mTypes = toUnmodifiableList(types);
    	}

		@Override
		public String getHeading() {
			return mHeading;
		}

		@Override
		public NavigationItem[] getItems() {
			// Every call returns a new array; writing to it leaves the stored list unchanged.
			NavigationItem[] result = new NavigationItem[mItems.size()];
			return mItems.toArray(result);
		}

		@Override
		public String[] getTypes() {
			String[] result = new String[mTypes.size()];
			return mTypes.toArray(result);
		}
    	
    }

	public static class NavigationItemImpl implements NavigationItem {

		private final String mCaption;
		private final URI mUri;
		private final int mNestLevel;
		private final List<String> mTypes;
		private final boolean mIsHidden;

		public NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types, boolean isHidden) {
			// Caption must be non-null and nestLevel zero or more. uri and types may be null, and
			// a null types list becomes empty.
			if (caption == null) {
				throw new NullPointerException();
			}
			if (nestLevel < 0) {
				throw new IllegalArgumentException();
			}
			this.mCaption = caption;
			this.mUri = uri;
			this.mNestLevel = nestLevel;
			this.mTypes = toUnmodifiableList(types);
			this.mIsHidden = isHidden;
		}

		@Override
		public String getCaption() {
			return mCaption;
		}

		@Override
		public URI getURI() {
			return mUri;
		}

		@Override
		public String getPath() {
			// In ASCII form, non-ASCII characters come out percent-encoded, so this string can
			// differ from the raw href.
			return mUri == null ? null : mUri.toASCIIString();
		}

		@Override
		public int getNestLevel() {
			return mNestLevel;
		}

		@Override
		public String[] getTypes() {
			String[] result = new String[mTypes.size()];
			return mTypes.toArray(result);
		}

		@Override
		public boolean isHidden() {
			return mIsHidden;
		}

	}

}
