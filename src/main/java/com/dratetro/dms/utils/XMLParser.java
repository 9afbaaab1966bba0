/*
 * Turns XML text back into objects. getObject parses the text into a DOM tree, checks that the
 * root element names a DMSBase class, and hands the root to read. read recurses down the tree and
 * chooses by target type among scalar, collection, map, wrapped single object and plain object. It
 * resolves class-named tags with classFor and binds field-named tags with field. Every failure
 * surfaces as BadDMSXMLException.
 */
package com.dratetro.dms.utils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML form that DMSBase.toXML writes back into the document it describes. Element names
 * that start with an upper-case letter name a class, looked up in this package, then java.lang and
 * java.util; all others name a field.
 */
public class XMLParser {

	private final String xml;

	public XMLParser(String xml) {
		this.xml = xml;
	}

	/** The document at the root, or BadDMSXMLException for bad XML or an unknown root or field. */
	public DMSBase getObject() throws BadDMSXMLException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With these features set, a document that carries a DOCTYPE declaration is refused
			// while it is parsed.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			// The text is passed as UTF-8 bytes. Any exception from setup or parsing is reported
			// as not well-formed XML.
			root = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new BadDMSXMLException("Not well-formed XML: " + e.getMessage(), e);
		}
		Class<?> type = classFor(root.getTagName());
		// A root tag that names a class outside DMSBase, such as String, is refused here.
		if (!DMSBase.class.isAssignableFrom(type)) {
			throw new BadDMSXMLException("Not a document: " + root.getTagName(), null);
		}
		return (DMSBase) read(root, type);
	}

	private static Object read(Element element, Class<?> type) throws BadDMSXMLException {
		try {
			if (DMSBase.isScalar(type)) {
				return scalar(element.getTextContent(), type);
			}
			List<Element> children = children(element);
			// An interface type such as List gets a Vector and a concrete type gets its own class.
			// Each child's tag names the class of its element.
			if (Collection.class.isAssignableFrom(type)) {
				@SuppressWarnings("unchecked")
				Collection<Object> list = (Collection<Object>) (type.isInterface() ? new Vector<Object>() : create(type));
				for (Element child : children) {
					list.add(read(child, classFor(child.getTagName())));
				}
				return list;
			}
			if (Map.class.isAssignableFrom(type)) {
				@SuppressWarnings("unchecked")
				Map<Object, Object> map = (Map<Object, Object>) (type.isInterface() ? new HashMap<Object, Object>() : create(type));
				// Children alternate key and value. With five children the pairs are (0,1) and
				// (2,3), and the fifth child is dropped.
				for (int i = 0; i + 1 < children.size(); i += 2) {
					map.put(read(children.get(i), classFor(children.get(i).getTagName())),
							read(children.get(i + 1), classFor(children.get(i + 1).getTagName())));
				}
				return map;
			}
			// An element holding exactly one class-named child is read as that child's class
			// rather than the declared type.
			if (children.size() == 1 && Character.isUpperCase(children.get(0).getTagName().charAt(0))) {
				return read(children.get(0), classFor(children.get(0).getTagName()));
			}
			Object object = create(type);
			for (Element child : children) {
				// Each child sets one field of the new object; fields with no child keep the value
				// the constructor gave them.
				Field field = field(type, child.getTagName());
				field.set(object, read(child, field.getType()));
			}
			return object;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new BadDMSXMLException("Cannot read <" + element.getTagName() + ">: " + e, e);
		}
	}

	private static Object create(Class<?> type) throws ReflectiveOperationException {
		Constructor<?> constructor = type.getDeclaredConstructor();
		// Non-public no-arg constructors work too. A class without one fails with
		// NoSuchMethodException, which read wraps.
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static Field field(Class<?> type, String name) throws BadDMSXMLException {
		for (Field field : DMSBase.fields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		throw new BadDMSXMLException("Unknown field " + name + " of " + type.getSimpleName(), null);
	}

	private static Object scalar(String text, Class<?> type) {
		// Strings keep their whitespace; number and Boolean texts are trimmed first.
		if (type == String.class) return text;
		if (type == int.class || type == Integer.class) return Integer.valueOf(text.trim());
		if (type == long.class || type == Long.class) return Long.valueOf(text.trim());
		if (type == double.class || type == Double.class) return Double.valueOf(text.trim());
		if (type == float.class || type == Float.class) return Float.valueOf(text.trim());
		if (type == short.class || type == Short.class) return Short.valueOf(text.trim());
		// Any text other than "true", in any letter case, gives false.
		if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(text.trim());
		// Takes the first character; empty text throws, and read wraps the error.
		if (type == char.class || type == Character.class) return text.charAt(0);
		// A date is read as epoch milliseconds: "1000" is one second after the epoch.
		if (type == Date.class) return new Date(Long.parseLong(text.trim()));
		throw new IllegalArgumentException("No scalar type " + type.getName());
	}

	private static Class<?> classFor(String name) throws BadDMSXMLException {
		// The first package that has the class wins, so a class in this package hides a same-named
		// one in java.lang or java.util.
		for (String pkg : new String[] { "com.dratetro.dms.utils.", "java.lang.", "java.util." }) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new BadDMSXMLException("Unknown element " + name, null);
	}

	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<Element>();
		// Only element nodes are kept; text, whitespace and comments between them are skipped.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
