package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * ELF section that, coupled with a ProgSection object, represents the
 * relocations to be applied to that ProgSection.
 *
 */
public class RelocationSection extends Section {
	/** Indicates whether addends are inlined or not. */
	public boolean withAddend;

	public byte[] data;

	/** Target Section (with bits) on which the relocations are applied */
	public ProgSection targetSection;

	/** Symbol Table used to solve relocations */
	public SymbolTableSection symbolTable;

	public RelocationSection(int align, boolean withAddend, byte[] data) {
		super(align);
		this.withAddend = withAddend;
		this.data = data;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateRelocationSection(this);
	}

	@Override
	public int size() {
		return data.length;
	}

	/**
	 * Entries with an addend take 12 bytes (offset, info, addend); without one, 8.
	 */
	public int entrySize() {
		if (withAddend) {
			return 12;
		}
		return 8;
	}

	public int nbEntries() {
		// Integer division drops a trailing partial entry; e.g. 36 bytes with addends give 3
		// entries.
		return data.length / entrySize();
	}
}
