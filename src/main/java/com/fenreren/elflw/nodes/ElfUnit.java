package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfConstants;
import com.fenreren.elflw.ElfGenerator;

/**
 * Base class for representing unit nodes (ET) of an ELF object, like ELF
 * relocatable unit (ET_REL) and ELF executable unit (ET_EXEC)
 */
public abstract class ElfUnit extends ElfLinkerNode implements ElfConstants {
	public int targetId;
	public boolean lsbAndNotMsb;
	public int flags;

	public Section[] sections;
	public SymbolTableSection symbolTableSection;

	public ElfUnit(int targetId, boolean lsbAndNotMsb, int flags) {
		this.targetId = targetId;
		this.lsbAndNotMsb = lsbAndNotMsb;
		this.flags = flags;
	}

	/** Get the section at the specified ELF index */
	public Section section(int elfSectionIndex) {
		if (elfSectionIndex == SHN_UNDEF) { // means: no associated section
			return null;
		}
		// Any index whose bits 8-15 match SHN_LORESERVE is treated as reserved and yields null.
		if ((elfSectionIndex & 0xFF00) == SHN_LORESERVE) {
			// reserved section index, among which: SHN_ABS, SHN_COMMON
			return null;
		}
		// ELF index 0 is SHN_UNDEF, so index n is at sections[n - 1]; e.g. index 1 is sections[0].
		return sections[elfSectionIndex - 1];
	}

	public abstract void generateUsing(ElfGenerator gen);

	/**
	 * Inverse of the lookup in section: sections[0] has ELF index 1.
	 */
	public static int elfSectionIndex(int zeroBasedIndex) {
		return zeroBasedIndex + 1;
	}
}
