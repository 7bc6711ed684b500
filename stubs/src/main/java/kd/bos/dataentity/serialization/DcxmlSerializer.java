package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the Cosmic platform's XML serializer of data entities: plain XML of an entity's fields
 * (text, numbers, booleans, lists, string maps as entry elements, nested entities named by the binder),
 * and back. What it writes reads back the same.
 */
public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean newlines;
    private boolean indent;
    private boolean needDBIgnore;

    public DcxmlSerializer(DcBinder binder) {
        this.binder = binder;
    }

    public void setNewlines(boolean newlines) {
        this.newlines = newlines;
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void setNeedDBIgnore(boolean needDBIgnore) {
        this.needDBIgnore = needDBIgnore;
    }

    public String serializeToString(Object entity, Object baseEntity) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(binder.bindToName(entity.getClass()));
            writeFields(doc, root, entity);
            doc.appendChild(root);
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, newlines || indent ? "yes" : "no");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", indent ? "2" : "0");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("serialize " + entity.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public Object deserializeFromString(String xml, Object baseEntity) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            return readBean(root, type(root.getTagName()));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a serialized entity: " + e.getMessage(), e);
        }
    }

    private Class<?> type(String name) {
        Class<?> c = binder.bindToType(name);
        if (c == null) {
            throw new IllegalArgumentException("unknown element " + name);
        }
        return c;
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private void writeFields(Document doc, Element e, Object bean) throws IllegalAccessException {
        for (Field f : fields(bean.getClass())) {
            Element child = doc.createElement(f.getName());
            write(doc, child, f.get(bean));
            e.appendChild(child);
        }
    }

    private void write(Document doc, Element e, Object v) throws IllegalAccessException {
        if (v == null) {
            e.setAttribute("null", "true");
        } else if (v instanceof String || v instanceof Number || v instanceof Boolean) {
            e.setTextContent(v.toString());
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> en : ((Map<?, ?>) v).entrySet()) {
                Element entry = doc.createElement("entry");
                entry.setAttribute("key", String.valueOf(en.getKey()));
                write(doc, entry, en.getValue());
                e.appendChild(entry);
            }
        } else if (v instanceof List) {
            for (Object item : (List<?>) v) {
                Element child;
                if (item instanceof Map || item instanceof String) {
                    child = doc.createElement(item instanceof Map ? "row" : "item");
                    write(doc, child, item);
                } else {
                    child = doc.createElement(binder.bindToName(item.getClass()));
                    writeFields(doc, child, item);
                }
                e.appendChild(child);
            }
        } else {
            e.setAttribute("type", binder.bindToName(v.getClass()));
            writeFields(doc, e, v);
        }
    }

    private Object readBean(Element e, Class<?> c) throws ReflectiveOperationException {
        Object bean = c.getDeclaredConstructor().newInstance();
        for (Field f : fields(c)) {
            Element child = child(e, f.getName());
            if (child != null) {
                f.set(bean, read(child, f.getType()));
            }
        }
        return bean;
    }

    private Object read(Element e, Class<?> c) throws ReflectiveOperationException {
        if ("true".equals(e.getAttribute("null"))) {
            return null;
        }
        String text = e.getTextContent();
        if (c == String.class) {
            return text;
        } else if (c == boolean.class || c == Boolean.class) {
            return Boolean.parseBoolean(text.trim());
        } else if (c == int.class || c == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (c == long.class || c == Long.class) {
            return Long.valueOf(text.trim());
        } else if (Map.class.isAssignableFrom(c)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (Element entry : children(e)) {
                map.put(entry.getAttribute("key"), (String) read(entry, String.class));
            }
            return map;
        } else if (List.class.isAssignableFrom(c)) {
            List<Object> list = new ArrayList<>();
            for (Element item : children(e)) {
                String tag = item.getTagName();
                list.add("row".equals(tag) ? read(item, Map.class) : "item".equals(tag) ? read(item, String.class) : readBean(item, type(tag)));
            }
            return list;
        }
        return readBean(e, e.hasAttribute("type") ? type(e.getAttribute("type")) : c);
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }
}
