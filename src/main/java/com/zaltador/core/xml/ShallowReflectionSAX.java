/*
 * Parses a flat XML list into a List of objects of one class. Each element named startEndElement
 * starts a record. The text of each child element is set on the current record through setValue,
 * keyed by the child's local name. When the record ends, it is added to the list. The first record
 * fills the object passed to the constructor, and each later record is a new instance made with
 * its class's no-argument constructor.
 */
package com.zaltador.core.xml;

import com.zaltador.logging.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class ShallowReflectionSAX<T> extends SAXReflectionParser implements CollectionParser {

	private static final String LOGTAG = "ShallowReflectionSAX";
	private static final boolean DEBUG = true;

	private Object target;
	private String startEndElement;
	/**
	 * Created once and never cleared, so a second parse appends to the same list.
	 */
	private ArrayList list;
	
	public ShallowReflectionSAX(T o, String startEndElement) {
		super(o);
		this.list = new ArrayList();
		this.startEndElement = startEndElement;
		this.target = o;
	}
	
	/**
	 * Overridden so that callers of parse(byte[]) get the list, not the single object.
	 */
	public Object parse(byte[] bytes) throws Exception {
		return this.parseList(bytes);
	}
	
	@SuppressWarnings("unchecked")
	public List<T> parseList(byte[] bytes) throws Exception {
		super.parse(bytes);
		return this.list;
	}
	
	@SuppressWarnings("unchecked")
	public List<T> getList() {
		return this.list;
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (DEBUG) Log.d(LOGTAG, "startElement.localName=" + localName);
		super.startElement(uri, localName, name, attributes);
		if (localName.equals(this.startEndElement)) {
			// target is null only after a record has been added, so each later record gets a fresh
			// instance here.
			if (this.target == null) {
				try {
					this.target = this.object.getClass().newInstance();
				} catch (InstantiationException e) {
					if (DEBUG) Log.e(LOGTAG, e);
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					if (DEBUG) Log.e(LOGTAG, e);
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (DEBUG) Log.d(LOGTAG, "endElement=" + localName);
		// Read before super.endElement clears the buffer; otherwise value would always be empty.
		String value = this.text.toString();
		super.endElement(uri, localName, name);		// Note, this pops off the element Stack
		this.parseEndElement(uri, localName, name, value);
	}
	
	@Override
	public void parseEndElement(String uri, String localName, String name, String value) {
		if (DEBUG) Log.d(LOGTAG, "endElement=" + localName);
		if (localName.equals(this.startEndElement)) {
			// The record goes into the list as is, and nulling target makes the next record
			// element create a new one.
			this.list.add(this.target);
			this.target = null;
		} else {
			// Child text outside any record goes to a null target, which setValue skips.
			boolean parsed = super.setValue(this.target, localName, value);
			if (parsed == false) {
				if (DEBUG) Log.d(LOGTAG, "parseEndElement.endElement=" + localName);
				if (DEBUG) Log.d(LOGTAG, "value=" + value);
			}
		}
	}

}
