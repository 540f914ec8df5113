package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * String Table Section.
 * 
 */
public class StringSection extends Section {
	public byte[] data;

	public StringSection(int align, byte[] data) {
		super(align);
		this.data = data;
	}

	/**
	 * Extract the name in the String Table at the given location.
	 */
	public byte[] getName(int index) {
		int endIdx = index;
		// index must point inside data and the string must be NUL-terminated, or the scan runs off
		// the array.
		while (data[endIdx] != 0) {
			endIdx++;
		}
		// The terminator is excluded, so an index at a NUL byte returns an empty array.
		byte[] bytes = new byte[endIdx - index];
		System.arraycopy(data, index, bytes, 0, bytes.length);
		return bytes;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateStringSection(this);
	}

	@Override
	public int size() {
		return data.length;
	}
}
