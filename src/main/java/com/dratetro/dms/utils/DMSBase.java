/*
 * Gives every document class a reflective XML writer and a deep copy, both driven by fields, which
 * collects instance fields up the class chain. toXML calls writeElement, which chooses one of five
 * forms for each value: scalar text, collection items, map key and value pairs, a class wrapper,
 * or the object's fields in turn. copy runs each shared field through deepCopy, which round-trips
 * non-scalar values through Java serialization, so every copied value must be Serializable.
 */
package com.dratetro.dms.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base of every document the broker stores, sends or parses. One reflective mapper writes all of
 * them as XML: the root element is the class's simple name, each instance field is a child element
 * of the same name, null fields are left out, list entries (and map keys and values, in turn) repeat
 * inside the field's element, each named after its class. A nested object whose class differs from
 * the field's declared type is wrapped in an element named after its class. XMLParser reads it back.
 */
public abstract class DMSBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Writes this document in the XML form described above. */
	public String toXML() {
		StringBuilder xml = new StringBuilder();
		writeElement(xml, getClass().getSimpleName(), this, null);
		return xml.toString();
	}

	/**
	 * Overwrites this object with a deep copy of every field of the classes that this object and
	 * source share, so a JobInfo2 copied from a plain JobInfo keeps its own retry fields.
	 */
	public void copy(DMSBase source) {
		// A null source leaves this object unchanged.
		if (source == null) {
			return;
		}
		try {
			for (Field field : fields(getClass())) {
				// Fields declared in a subclass of source's class are skipped; every other field
				// is overwritten, including with null.
				if (field.getDeclaringClass().isInstance(source)) {
					field.set(this, deepCopy(field.get(source)));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return toXML();
	}

	/** The persistent instance fields of a class, superclass fields first. */
	public static List<Field> fields(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		// Stops at DMSBase and Object, so their fields never appear; it runs again on every write
		// and copy and makes each field accessible so that private fields can be read.
		if (type != null && type != Object.class && type != DMSBase.class) {
			result.addAll(fields(type.getSuperclass()));
			for (Field field : type.getDeclaredFields()) {
				int mod = field.getModifiers();
				// Skips static constants such as serialVersionUID, transient fields, and synthetic
				// fields such as an outer-instance reference.
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}

	static boolean isScalar(Class<?> type) {
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type == Character.class || type == Date.class;
	}

	private static Object deepCopy(Object value) {
		// Strings, primitive wrappers, numbers, Boolean and Character are immutable and are shared
		// as they are; Date is mutable, so it goes through serialization like any other object.
		if (value == null || isScalar(value.getClass()) && !(value instanceof Date)) {
			return value;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			// Reading back what was just written gives an independent object graph; a value that
			// is not Serializable fails in writeObject with an IOException, which becomes an
			// IllegalStateException.
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("cannot copy " + value.getClass().getName(), e);
		}
	}

	private static void writeElement(StringBuilder xml, String name, Object value, Class<?> declared) {
		xml.append('<').append(name).append('>');
		if (isScalar(value.getClass())) {
			// A Date becomes its millisecond count, so the epoch itself is written as 0; other
			// scalars use toString.
			String text = value instanceof Date ? Long.toString(((Date) value).getTime()) : value.toString();
			xml.append(escape(text));
		} else if (value instanceof Collection) {
			// Each item is named after its own class, so a Vector<Parameter> comes out as repeated
			// <Parameter> elements inside the field's element.
			for (Object item : (Collection<?>) value) {
				writeElement(xml, item.getClass().getSimpleName(), item, item.getClass());
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys and values alternate as sibling elements, key first, in the map's own
				// iteration order.
				writeElement(xml, entry.getKey().getClass().getSimpleName(), entry.getKey(), entry.getKey().getClass());
				writeElement(xml, entry.getValue().getClass().getSimpleName(), entry.getValue(), entry.getValue().getClass());
			}
		} else if (declared != null && declared != value.getClass()) {
			// Passing the value's own class as declared sends the inner call to the field branch,
			// so the wrapper is written once: a JobInfo2 held in JobStuff's iInfo comes out as
			// <iInfo><JobInfo2>...</JobInfo2></iInfo>.
			writeElement(xml, value.getClass().getSimpleName(), value, value.getClass());
		} else {
			try {
				for (Field field : fields(value.getClass())) {
					Object fieldValue = field.get(value);
					// Null fields are left out entirely, so a reader finds them missing rather
					// than empty; primitive fields are never null and always appear.
					if (fieldValue != null) {
						writeElement(xml, field.getName(), fieldValue, field.getType());
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		xml.append("</").append(name).append('>');
	}

	private static String escape(String text) {
		// Escapes only &, < and >; & must be replaced first, or the entities added afterwards
		// would be escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
