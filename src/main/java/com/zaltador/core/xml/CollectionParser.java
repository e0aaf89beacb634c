package com.zaltador.core.xml;

/**
 * A parser that reads a list of records: each closed element is handed on with its text.
 */
public interface CollectionParser {

	void parseEndElement(String uri, String localName, String name, String value);
}
