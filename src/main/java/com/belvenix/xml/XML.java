package com.belvenix.xml;

import com.belvenix.datasource.ValidationContext;
import com.belvenix.js.JSTranslater;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns XML into Java values: an element becomes a Map of its attributes plus one entry per child
 * element, an element holding only text becomes that text, and an element without attributes
 * whose children share one name, or are all components, becomes a List of them. An attribute
 * "true" or "false" becomes a Boolean.
 */
public class XML {

    public static Object toDSRecords(Reader reader, ValidationContext context) throws Exception {
        // The root converts with inProperty false, so a capitalised root gets no _constructor.
        return toValue(parse(reader), false);
    }

    /** Writes each child of the root element as isc.TagName.create({...}); */
    public static ValidationContext toJS(Reader reader, Writer writer) throws Exception {
        ValidationContext context = new ValidationContext();
        JSTranslater translater = JSTranslater.get();
        for (Element child : children(parse(reader))) {
            // One create call per child of the root, each on its own line; the tag name is written
            // unchanged.
            writer.write("isc." + child.getTagName() + ".create(");
            translater.toJS(toValue(child, false), writer);
            writer.write(");\n");
        }
        return context;
    }

    public static String getXPath(Element element) {
        StringBuilder path = new StringBuilder();
        // Climbs until the Document node, which is not an Element. Indices are 1-based and count
        // only earlier siblings of the same name, so the third <b> under root <a> is "/a[1]/b[3]".
        for (Node node = element; node instanceof Element; node = node.getParentNode()) {
            int index = 1;
            for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
                if (sibling.getNodeName().equals(node.getNodeName())) index++;
            }
            path.insert(0, "/" + node.getNodeName() + "[" + index + "]");
        }
        return path.toString();
    }

    private static Element parse(Reader reader) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(reader)).getDocumentElement();
    }

    private static List<Element> children(Element element) {
        List<Element> children = new ArrayList<>();
        // Only Element children count; text, comments and processing instructions are skipped.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) children.add((Element) node);
        }
        return children;
    }

    private static boolean isObject(Element element) {
        return attributes(element).size() > 0 || !children(element).isEmpty();
    }

    private static Map<String, Object> attributes(Element element) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            String name = nodes.item(i).getNodeName();
            String value = nodes.item(i).getNodeValue();
            // startsWith drops every name beginning "xmlns", prefixed declarations included, and
            // every xsi: attribute.
            if (!name.startsWith("xmlns") && !name.startsWith("xsi:")) {
                // Only lowercase "true" and "false" become Boolean; "True" stays a String.
                attributes.put(name, "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value);
            }
        }
        return attributes;
    }

    /** A capitalised tag is a component. */
    private static boolean isComponent(Element element) {
        return Character.isUpperCase(element.getTagName().charAt(0));
    }

    /** A component inside a property records its class as _constructor. */
    private static Object toValue(Element element, boolean inProperty) {
        Map<String, Object> map = attributes(element);
        List<Element> children = children(element);
        // No attributes and no child elements: the trimmed text, "" for an empty element.
        if (map.isEmpty() && children.isEmpty()) return element.getTextContent().trim();
        // && binds tighter than ||. With no attributes, a list results when all children are
        // components, or share one tag and are either several or a single object. So
        // <a><b>x</b></a> gives {b=x}, but <a><b>x</b><b>y</b></a> gives [x, y].
        if (map.isEmpty() && (children.stream().allMatch(XML::isComponent)
                || children.stream().allMatch(c -> c.getTagName().equals(children.get(0).getTagName()))
                && (children.size() > 1 || isObject(children.get(0))))) {
            List<Object> list = new ArrayList<>();
            // List items convert with inProperty true, so components among them record
            // _constructor.
            for (Element child : children) list.add(toValue(child, true));
            return list;
        }
        String tag = element.getTagName();
        // Put after the attributes, so an attribute named _constructor is overwritten by the tag.
        if (inProperty && isComponent(element)) map.put("_constructor", tag);
        for (Element child : children) {
            Object value = toValue(child, true);
            // A first value is stored as is. A second wraps both in a SameNameList, and later ones
            // are appended. Testing for SameNameList rather than List keeps a first value that is
            // itself a List whole. An attribute sharing the child's name becomes the list's first
            // item.
            Object existing = map.get(child.getTagName());
            if (existing == null) {
                map.put(child.getTagName(), value);
            } else {
                List<Object> list = existing instanceof SameNameList ? (List<Object>) existing : new SameNameList(existing);
                list.add(value);
                map.put(child.getTagName(), list);
            }
        }
        return map;
    }

    /** The values of repeated same-named children, told apart from a value that is itself a List. */
    private static class SameNameList extends ArrayList<Object> {
        SameNameList(Object first) {
            add(first);
        }
    }
}
