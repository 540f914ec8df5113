package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;
import com.fenreren.elflw.allocator.MemoryBlock;

/**
 * An program section without data allocated in memory at runtime.
 * 
 * <p>
 * For example, may be a section with only read-only code. 
 */
public class ProgControlSection extends ProgSection {

	/**
	 * Not an AllocationSection, so it reports no memSize and no runtime memory block.
	 */
	public ProgControlSection(int align, MemoryBlock data) {
		super(align, data);
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateProgControlSection(this);
	}

}
