/*
 * Fills one Java object from an XML document by reflection. The constructor indexes the object's
 * public one-argument setters by property name. parse runs a namespace-aware SAX parser with this
 * instance as handler, and the event methods keep a stack of open elements and the current text.
 * setValue turns a string into the setter's parameter type and calls the setter. The base event
 * methods never call setValue themselves, so subclasses decide when text is applied.
 */
package com.zaltador.core.xml;

import com.zaltador.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXReflectionParser extends DefaultHandler {
	
	private static final String LOGTAG = SAXReflectionParser.class.getSimpleName();
	private static final boolean DEBUG = true;
	
	/**
	 * SimpleDateFormat is not thread-safe, so each parser instance has its own.
	 */
	private final SimpleDateFormat dateFormatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Tried second: a 'T' separator and milliseconds.
	 */
	private final SimpleDateFormat dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	
	protected StringBuilder text = new StringBuilder();
	protected Stack<String> elementStack = new Stack<String>();
	protected Object object;
	/**
	 * Built once from the constructor's object's class; setValue(Object, String, String) uses it
	 * for whatever object it gets, so that object needs the same setters.
	 */
	protected HashMap<String, Method> setterMap;
	
	public SAXReflectionParser(Object object) {
		this.object = object;
		this.setterMap = this.getSetterMap(object);
	}

	public Object parse(byte[] bytes) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		this.parse(is);
		is.close();
		// The object returned is the one passed to the constructor, filled in place.
		return this.object;
	}
	
	public Object parse(InputStream is) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace-aware, so that handlers get each element's localName.
		factory.setNamespaceAware(true);
		// Do not resolve external entities
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
	    SAXParser saxParser = factory.newSAXParser();
	    // This instance is the handler, so the event methods below, or a subclass's overrides,
	    // receive the events.
	    saxParser.parse(is, this);
	    return this.object;
	}
	
	// Event Handlers
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        this.elementStack.push(localName);
        // Clearing here drops text seen before this element, such as whitespace between sibling
        // tags.
        this.text.delete(0, this.text.length());
    }
    
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        this.elementStack.pop();
        // Text is cleared on every start and end tag. A parent's text therefore holds only what
        // follows its last child.
        this.text.delete(0, this.text.length());
    }
    
    public void characters(char ch[], int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one text node over several calls, so chunks are appended, not replaced.
        this.text.append(ch, start, length);
    }
	
	// Maps property names (setter name without "set", first letter lower-cased) to their setters
	protected HashMap<String, Method> getSetterMap(Object o) {
		HashMap<String, Method> map = new HashMap<String, Method>();
		Class<?> c = o.getClass();
		// getMethods lists public methods, inherited ones included.
		Method[] methods = c.getMethods();
		for (int i=0; i<methods.length; i++) {
			Method method = methods[i];
			String methodName = method.getName();
			if (methodName.startsWith("set")) {
				Class<?>[] types = method.getParameterTypes();
				// For example, setFirstName(String) is stored under "firstName". Overloaded
				// one-argument setters share a key, and the one put last replaces the others.
				if (types != null && types.length == 1) {
					char[] ca = methodName.substring(3).toCharArray();
					ca[0] = Character.toLowerCase(ca[0]);
					String varName = new String(ca);
					map.put(varName, method);
				}
			}
		}
		return map;
	}

	protected boolean setValue(Object o, String name, String value) {
		return this.setValue(this.setterMap, o, name, value);
	}
	
	protected boolean setValue(HashMap<String, Method> setterMap, Object o, String name, String value) {
		boolean result = false;
		if (o != null) {
			if (DEBUG) Log.d(LOGTAG, "setValue.name=" + name);
			if (DEBUG) Log.d(LOGTAG, "setValue.value=" + value);
			// Empty text returns false without calling any setter, so an empty element leaves the
			// property unchanged.
			if (value.length() != 0) {
				Method method = setterMap.get(name);
				if (method == null) {
					if (DEBUG) Log.e(LOGTAG, "setValue: Did not match Method: " + name);
				} else {
					// Parameter types not handled below, such as long or char, leave result false,
					// and the method then logs them as unmatched.
					Class<?> type = method.getParameterTypes()[0];
					if (DEBUG) Log.d(LOGTAG, "setValue.method=" + method.toString());
					if (DEBUG) Log.d(LOGTAG, "setValue.type=" + type.getSimpleName());
					try {
						if (type == String.class) {
							// Only "&amp;" is unescaped here, which covers the case of the entity
							// arriving still escaped in the text.
							method.invoke(o, value.replace("&amp;", "&"));
							result = true;
						} else if (type == boolean.class) {
							// parseBoolean gives false for any text other than "true" in any case,
							// so it never throws.
							method.invoke(o, Boolean.parseBoolean(value));
							result = true;
						} else if (type == int.class) {
							method.invoke(o, Integer.parseInt(value));
							result = true;
						} else if (type == float.class) {
							method.invoke(o, Float.parseFloat(value));
							result = true;
						} else if (type == double.class) {
							method.invoke(o, Double.parseDouble(value));
							result = true;
						} else if (type == byte.class) {
							method.invoke(o, Byte.parseByte(value));
							result = true;
						} else if (type == Integer.class) {
							// Non-numeric text makes these constructors throw
							// NumberFormatException, caught below, so the method returns false.
							method.invoke(o, new Integer(value));
							result = true;
						} else if (type == Float.class) {
							method.invoke(o, new Float(value));
							result = true;
						} else if (type == Double.class) {
							method.invoke(o, new Double(value));
							result = true;
						} else if (type == Boolean.class) {
							method.invoke(o, new Boolean(value));
							result = true;
						} else if (type == Byte.class) {
							method.invoke(o, new Byte(value));
							result = true;
						} else if (type == BigDecimal.class) {
							method.invoke(o, new BigDecimal(value));
							result = true;
						} else if (type == Date.class) {
							Date date = this.parseDate(value);
							if (date == null) {
								if (DEBUG) Log.e(LOGTAG, "setValue: Did not parse Date: " + value);
								// Returns false without calling the setter when no date format
								// matches.
								return result;
							} else {
								method.invoke(o, date);
								result = true;
							}
						}
					} catch (NumberFormatException e) {
						if (DEBUG) Log.e(LOGTAG, e);
					} catch (IllegalArgumentException e) {
						if (DEBUG) Log.e(LOGTAG, e);
					} catch (IllegalAccessException e) {
						if (DEBUG) Log.e(LOGTAG, e);
					} catch (InvocationTargetException e) {
						if (DEBUG) Log.e(LOGTAG, e);
					}
					if (!result) {
						if (DEBUG) Log.e(LOGTAG, "setValue: Did not match Type: " + type.getSimpleName());
					}
				}
			}
		}
		return result;
	}

	// Accepts epoch milliseconds or one of the two date formats
	private Date parseDate(String value) {
		Date date = null;
		try {
			// Text made only of digits, such as "0", becomes that many milliseconds since the
			// epoch. Any other text throws NumberFormatException, so the date patterns are tried
			// next.
			date = new Date(Long.parseLong(value));
		} catch (NumberFormatException e) {
		}
		if (date == null) {
			Log.d(LOGTAG, "Parsing: " + value);
			try {
				date = dateFormatter1.parse(value);
			} catch (ParseException e) {
			}
			if (date != null) {
				Log.d(LOGTAG, "Parsed to: " + dateFormatter1.format(date));
			}
			if (date == null) {
				try {
					// Reached only when the space-separated pattern failed; if both fail, null is
					// returned.
					date = dateFormatter2.parse(value);
				} catch (ParseException e) {
				}
				if (date != null) {
					Log.d(LOGTAG, "Parsed to: " + dateFormatter2.format(date));
				}
			}
		}
		return date;
	}
	
}
