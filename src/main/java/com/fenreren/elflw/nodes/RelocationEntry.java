package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * Relocation entry.
 *
 */
public class RelocationEntry extends ElfLinkerNode {
	/** Location at which to apply the action */
	public int offset;
	/** Symbol table entry */
	public SymbolTableEntry symbolEntry;
	/** Symbol index and type of relocation to apply */
	public int info;
	/** Constant addend used to compute the value to be stored */
	public int addend;

	public RelocationEntry(int offset, SymbolTableEntry symbolEntry, int info, int addend) {
		this.offset = offset;
		this.symbolEntry = symbolEntry;
		this.info = info;
		this.addend = addend;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateRelocationEntry(this);
	}

	/**
	 * Unsigned shift by 8 gives the symbol index; e.g. info 0x0503 gives 5.
	 */
	public static int ELF32_R_SYM(int i) {
		return (i >>> 8);
	}

	/**
	 * The low byte is the type; info 0x0503 gives 3.
	 */
	public static int ELF32_R_TYPE(int i) {
		return (i & 0xFF);
	}

	/**
	 * s must fit in 24 bits and t in 8, or bits are lost or overlap.
	 */
	public static int ELF32_R_INFO(int s, int t) {
		return (s << 8) | t;
	}
}
