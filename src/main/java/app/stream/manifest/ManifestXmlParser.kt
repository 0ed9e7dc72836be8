/*
 * Flattens an XML manifest into a list of elements, each holding a start tag's name and
 * attributes, under a base URI. Events are pulled until the end of the document. Every event but a
 * start tag is ignored, so nesting, text and end tags are dropped.
 */
package app.stream.manifest

import org.xmlpull.v1.XmlPullParser

class Manifest(@JvmField val baseUri: String, @JvmField val elements: List<Element>) {
    class Element(@JvmField val name: String, @JvmField val attributes: Map<String, String>)
}

/** Reads a manifest document to its end, keeping each start tag with its attributes. */
class ManifestXmlParser(private val baseUri: String) {
    fun parse(parser: XmlPullParser): Manifest {
        val elements = ArrayList<Manifest.Element>()
        // next() runs before the first check, so a parser already sitting on a start tag skips
        // that tag.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                val attributes = LinkedHashMap<String, String>()
                for (i in 0 until parser.attributeCount) {
                    attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                }
                elements.add(Manifest.Element(parser.name, attributes))
            }
        }
        return Manifest(baseUri, elements)
    }
}
