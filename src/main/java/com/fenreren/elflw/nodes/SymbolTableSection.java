/*
 * Holds raw symbol table bytes plus the string table for names; records are 16 bytes, so 50 bytes
 * count as 3 entries.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * Symbol Table Section.
 * 
 */
public class SymbolTableSection extends Section {
	public byte[] data;

	public StringSection stringSection;

	public SymbolTableSection(int align, byte[] data) {
		super(align);
		this.data = data;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateSymbolTableSection(this);
	}

	@Override
	public int size() {
		return data.length;
	}

	public int entrySize() {
		return 16;
	}

	public int nbEntries() {
		return data.length / entrySize();
	}
}
