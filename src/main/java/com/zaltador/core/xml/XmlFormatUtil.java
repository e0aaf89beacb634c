/*
 * Static helpers append XML tags to a StringBuilder and return the same builder for chaining.
 * startDoc makes a new builder with the root start tag, and endDoc appends the matching end tag.
 * Tag names and values are appended as given, with no escaping.
 */
package com.zaltador.core.xml;

public final class XmlFormatUtil {

	public XmlFormatUtil() {
	}

	public static StringBuilder startDoc(String startTag) {
		StringBuilder sb = new StringBuilder();
		return startTag(sb, startTag);
	}

	public static StringBuilder endDoc(StringBuilder sb, String endTag) {
		return endTag(sb, endTag);
	}

	public static StringBuilder startTag(StringBuilder sb, String startTag) {
		sb.append("<").append(startTag).append(">");
		return sb;
	}

	public static StringBuilder endTag(StringBuilder sb, String endTag) {
		sb.append("</").append(endTag).append(">");
		return sb;
	}
	
	public static StringBuilder appendTag(StringBuilder sb, String tag, String value) {
		// For example, appendTag(sb, "seatId", "7") appends <seatId>7</seatId>, the same as
		// appendSeatId(sb, "7").
		sb.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">");
		return sb;
	}
	
	public static StringBuilder appendUserId(StringBuilder sb, String userId) {
		return sb.append("<userId>").append(userId).append("</userId>");
	}
	
	public static StringBuilder appendEventId(StringBuilder sb, String eventId) {
		return sb.append("<eventId>").append(eventId).append("</eventId>");
	}
	
	public static StringBuilder appendSeatId(StringBuilder sb, String seatId) {
		return sb.append("<seatId>").append(seatId).append("</seatId>");
	}

	public static StringBuilder appendNewsId(StringBuilder sb, String newsId) {
		return sb.append("<newsId>").append(newsId).append("</newsId>");
	}
	
}
