/*
 * Plugs the Soar micro JVM target into the generic ELF loader. It passes the section allocator up,
 * then reports its e_machine value and its tag.
 */
package com.fenreren.elflw.input.soar;

import com.fenreren.elflw.allocator.SectionAllocator;
import com.fenreren.elflw.input.AbstractElfLoader;

/**
 * ELF loader for Soar.
 *
 */
public class ElfLoaderSoar extends AbstractElfLoader implements ElfSoarMicroJvmConstants  {

	public ElfLoaderSoar(SectionAllocator sectionAllocator) {
		super(sectionAllocator);
	}

	@Override
	public int supportedMachine() {
		return EM_SOARMICROJVM;
	}

	@Override
	public String getTag() {
		return "SOAR";
	}
}
