/*
 * Reads META-INF/container.xml through the subclass's openContent and keeps the acceptable
 * rootfile entries, each pairing an optional xml:id with a full path. The list is built on the
 * first call to either getEPUBPublication overload and reused afterwards. Each entry builds its
 * publication through createEPUBPublication the first time it is asked and caches it. Lookups
 * return null when no entry matches or the publication cannot be built.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link OCFContainer}の共通部分を実装する。
 * <p>具体的なクラスで必要なのは{@link #openContent}の実装のみ。必要に応じて{@link #createEPUBPublication}をオーバーライドする。
 */
public abstract class AbstractOCFContainer implements OCFContainer {

    public static final String CONTAINER_XMLNS = "urn:oasis:names:tc:opendocument:xmlns:container";

    /**
     * Null until createRootFileList runs; after that it is non-null, possibly empty, and never
     * rebuilt.
     */
    private List<RootFile> mRootFiles;

    public AbstractOCFContainer() {
        mRootFiles = null;
    }

    protected void createRootFileList() {
        // The list is assigned before parsing starts, so a failed or partial parse still leaves a
        // list and later calls do not read container.xml again.
        if (mRootFiles != null) return;

        mRootFiles = new ArrayList<>();

        try (InputStream is = openContent("META-INF/container.xml")) {

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes uri and localName in startElement carry the container
            // namespace and the bare element name that the handler compares.
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException | ParserConfigurationException e) {
                // the parser does not support disabling external entities
            }
            SAXParser parser = factory.newSAXParser();
            parser.parse(is, new DefaultHandler() {
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    if (uri.equals(CONTAINER_XMLNS) && localName.equals("rootfile")) {
                        String attr = null;

                        attr = attributes.getValue("full-path");
                        // Entries without full-path or media-type, or with any media type other
                        // than the OPF package type, are skipped silently; xml:id may be absent,
                        // leaving the id null.
                        if (attr == null) return;
                        String fullPath = attr;

                        attr = attributes.getValue("media-type");
                        if (attr == null) return;
                        String mediaType = attr;

                        if (!mediaType.equals("application/oebps-package+xml")) return;

                        attr = attributes.getValue("http://www.w3.org/XML/1998/namespace", "id");
                        String id = attr;

                        // Entries are appended in document order, so index 0 is the first
                        // acceptable rootfile in container.xml.
                        mRootFiles.add(new RootFile(id, fullPath));
                    }
                }
            });
        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
            throw new Error(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public EPUBPublication getEPUBPublication() {
        createRootFileList();
        // The list is empty when container.xml has no acceptable rootfile or could not be read.
        if (mRootFiles.isEmpty()) return null;

        try {
            // The first rootfile is the default publication; if building it throws, null is
            // returned and the next call tries again, because the entry caches only a successful
            // result.
            return mRootFiles.get(0).getEPUBPublication();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public EPUBPublication getEPUBPublication(String rootFileId) {
        EPUBPublication result = null;
        createRootFileList();
        for (RootFile rootFile : mRootFiles) {
            // An entry with a null id never matches. The first entry with the given id wins, and
            // the loop stops there even if building its publication fails, leaving null.
            if (rootFileId.equals(rootFile.id)) {
                try {
                    result = rootFile.getEPUBPublication();
                } catch (IOException e) {
                }
                break;
            }
        }
        return result;
    }

    /**
     * パッケージ文書のzip内パスからEPUBPublicationを生成する。
     *
     * @param relativePath zip内のパッケージ文書へのパス。
     * @return 生成されたEPUBPublicationオブジェクト。
     * @throws IOException
     */
    protected EPUBPublication createEPUBPublication(String relativePath) throws IOException {
        // The default builds the publication from this container and the package document path;
        // subclasses may override it.
        return new EPUBPublicationImpl(this, relativePath);
    }

    private final class RootFile {
        public final String id;
        public final String rootFilePath;
        /**
         * Set only after a successful creation; while it stays null, each call tries to create it
         * again.
         */
        private EPUBPublication publication;
        public RootFile(String id, String rootFilePath) {
            this.id = id;
            this.rootFilePath = rootFilePath;
        }
        public EPUBPublication getEPUBPublication() throws IOException {
            if (publication == null) {
                publication = createEPUBPublication(rootFilePath);
            }
            return publication;
        }
    }

}
