package com.talbeza.android.nfbookreader.epub;

import com.talbeza.util.epub.SpreadLayoutSpec;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A chapter in a book, described by its URI, media type and layout specification.
 */
final class Chapter {
    /**
     * The converter is stored as given and never null-checked here, unlike the other arguments.
     */
    private final OCFContentProvider.URIConverter mURIConverter;
    private final URI                             mAbsoluteUri;
    private final URI                             mRelativeUri;
    private final String                          mMediaType;
    private final SpreadLayoutSpec                mLayoutSpec;
    
    public Chapter(String uri,
                   OCFContentProvider.URIConverter uriConverter,
                   String mediaType,
                   SpreadLayoutSpec layoutSpec)
    {
        if (uri == null) {
            throw new NullPointerException();
        }
        if (mediaType == null) {
            throw new NullPointerException();
        }
        if (layoutSpec == null) {
            throw new NullPointerException();
        }
        // A malformed URI string does not fail construction. It falls back to an empty relative
        // URI, so getRelativeURI never returns null.
        URI relative;
        try {
            relative = new URI(uri);
        }
        catch (URISyntaxException ex) {
            relative = URI.create("");
        }
        // A null converter throws NullPointerException here, after the three explicit argument
        // checks have passed.
        URI absolute = uriConverter.absolutize(relative);
        // A null result from absolutize is replaced with an empty URI, so getAbsoluteURI never
        // returns null either.
        if (absolute == null) {
            absolute = URI.create("");
        }
        mURIConverter = uriConverter;
        mAbsoluteUri = absolute;
        mRelativeUri = relative;
        mMediaType = mediaType;
        mLayoutSpec = layoutSpec;
    }
    
    /** @returns  The {@link OCFContentProvider.URIConverter} used to resolve relative URIs
     *            in this chapter domain. */    
    public OCFContentProvider.URIConverter getURIConverter() {
        return mURIConverter;
    }
    
    /** @returns  The absolute URI of this chapter. An empty URI if it cannot be resolved. */
    public URI getAbsoluteURI() {
        return mAbsoluteUri;
    }
    
    /** @returns  The relative URI of this chapter. An empty URI if it is malformed. */
    public URI getRelativeURI() {
        return mRelativeUri;
    }
    
    /** @returns  The MIME type of the document in this chapter. */
    public String getMediaType() {
        return mMediaType;
    }
    
    /** @returns  The SpreadLayoutSpec object representing the layout specifications. */
    public SpreadLayoutSpec getLayoutSpec() {
        return mLayoutSpec;
    }
}
