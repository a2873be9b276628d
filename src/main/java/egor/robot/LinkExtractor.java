/*
 * A NekoHTML filter that collects link targets while a document is parsed: anchor href values
 * and/or image src values, depending on the constructor flags, plus the href of a base element.
 * Every start or empty element is inspected in startElement, and matching links go through addLink
 * into a set. Callers read getBaseUri and items once parsing has finished.
 */
package egor.robot;

import java.net.URISyntaxException;
import java.util.HashSet;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;
import org.cyberneko.html.HTMLElements;
import org.cyberneko.html.filters.DefaultFilter;

// not thread safe! use single instance per document parsing
class LinkExtractor extends DefaultFilter {

    /**
     * Href of the last base element seen that has one; it stays null if there is none. Links are
     * stored as written, not resolved against it.
     */
    String foundBaseURI;
    /**
     * A set, so repeated links are kept once; for example, "a.html#x" and "a.html#y" both store
     * "a.html".
     */
    HashSet<String> links = new HashSet<>();
    boolean ahref, imgsrc;

    LinkExtractor(boolean ahref, boolean imgsrc) throws URISyntaxException {
        this.ahref = ahref;
        this.imgsrc = imgsrc;
    }

    public String getBaseUri() {
        return foundBaseURI;
    }

    public HashSet<String> items() {
        return links;
    }

    @Override
    public void emptyElement(QName element, XMLAttributes attrs, Augmentations augs) throws XNIException {
        // Self-closing tags such as <img/> arrive here, so routing them through startElement keeps
        // their links from being missed.
        startElement(element, attrs, augs);
        endElement(element, augs);
    }

    @Override
    public void startElement(QName element, XMLAttributes attributes, Augmentations augmentations) throws XNIException {
        HTMLElements.Element tag = HTMLElements.getElement(element.rawname);
        // Elements other than base, a and img fall through the switch without effect.
        switch (tag.code) {
            case HTMLElements.BASE:
                // <base href="...">
                String base = attributes.getValue("href");
                if (base != null) {
                    foundBaseURI = base;
                }
                break;
            case HTMLElements.A:
                if (!ahref) {
                    break;
                }
                String href = attributes.getValue("href");
                if (href != null) {
                    addLink(href);
                }
                break;
            case HTMLElements.IMG:
                if (!imgsrc) {
                    break;
                }
                String src = attributes.getValue("src");
                if (src != null) {
                    addLink(src);
                }
                break;
        }
    }

    /**
     * Adds the link without its fragment part; pure fragment links are skipped.
     */
    private void addLink(String link) {
        // ignore #anchor or #_=_
        int hashIndex = link.indexOf('#');
        if (hashIndex == 0) {
            return;
        }
        // Otherwise the fragment is cut off, so "page.html?q=1#top" stores "page.html?q=1".
        if (hashIndex == -1) {
            links.add(link);
        } else {
            links.add(link.substring(0, hashIndex));
        }
    }

}
