/*
 * Declares a package-private contract mapping a path string to a URI.
 */
package com.talbeza.util.epub;

import java.net.URI;

interface URIFilter {

    URI filter(String path);

}
