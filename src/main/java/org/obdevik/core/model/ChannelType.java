/*
 * Fixed set of three channel types, each pairing an integer code with a display name, with static
 * lookup tables by name and by code. The static block fills the name table first and then builds
 * the code table from its values, so both tables hold the same three instances.
 */
package org.obdevik.core.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChannelType implements Serializable {

	public static final int UNKNOWN_CODE = 0x0;
	public static final int ONEWIRE_CODE = 0x1;
	public static final int BLUETOOTH_CODE = 0x2;
	
	private static final long serialVersionUID = -5187057325083392446L;
	
	public static final ChannelType UNKNOWN = new ChannelType(UNKNOWN_CODE, "Unknown");
	public static final ChannelType ONEWIRE = new ChannelType(ONEWIRE_CODE, "1-Wire");
	public static final ChannelType BLUETOOTH = new ChannelType(BLUETOOTH_CODE, "Bluetooth");
	
	public static Map<String, ChannelType> NameMap = new HashMap<String, ChannelType>();
	public static Map<Integer, ChannelType> CodeMap = new HashMap<Integer, ChannelType>();
	
	static {
		NameMap.put(UNKNOWN.name, UNKNOWN);
		NameMap.put(ONEWIRE.name, ONEWIRE);
		NameMap.put(BLUETOOTH.name, BLUETOOTH);
		// Must come after the NameMap puts, because the code table is built only from entries
		// already in NameMap.
		loadCodeMap();
	}
	
	private int code = 0;
	private String name = null;
	
	private ChannelType( final int code, final String name ) {
		this.code = code;
		this.name = name;
	}
	
	/**
	 * Instance method, so the caller needs an existing ChannelType to look up by code; an
	 * unmatched code such as 0x3 returns null.
	 */
	public ChannelType getType( final int code ) {
		return CodeMap.get(code);
	}
	
	/**
	 * Exact, case-sensitive match on the display name: "1-Wire" finds ONEWIRE, but "1-wire"
	 * returns null.
	 */
	public static ChannelType getType( final String name ) {
		return NameMap.get(name);
	}
	
	private static void loadCodeMap() {
		for (ChannelType t : NameMap.values()) {
			CodeMap.put(t.code, t);
		}
	}
}
