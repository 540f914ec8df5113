package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * Object that represents an ELF image with type ET_REL, that is an ELF
 * Relocatable Unit (linking unit)
 */
public class ElfRelocatableUnit extends ElfUnit {
	/**
	 * machine is stored as targetId in ElfUnit; flags are passed through unchanged.
	 */
	public ElfRelocatableUnit(int machine, boolean lsbAndNotMsb, int flags) {
		super(machine, lsbAndNotMsb, flags);
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateElfRelocatableUnit(this);
	}
}
