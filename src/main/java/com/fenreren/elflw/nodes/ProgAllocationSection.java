package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;
import com.fenreren.elflw.allocator.MemoryBlock;

/**
 * A section with data allocated in memory at runtime.
 */
public class ProgAllocationSection extends ProgSection implements
		AllocationSection {
	
	public ProgAllocationSection(int align, MemoryBlock data) {
		super(align, data);
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateProgAllocationSection(this);
	}

	@Override
	public int memSize() {
		return size(); // Note: no BSS management
	}

	/**
	 * Returns the same block as data, so the stored bytes are also the runtime allocation.
	 */
	@Override
	public MemoryBlock getMemoryBlock() {
		return data;
	}
	
}
