package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;
import com.fenreren.elflw.allocator.MemoryBlock;

/**
 * Base class for all sections with bits (data or code) attached.
 */
public abstract class ProgSection extends Section {

	public MemoryBlock data;

	public ProgSection(int align, MemoryBlock data) {
		super(align);
		this.data = data;
	}

	@Override
	public abstract void generateUsing(ElfGenerator gen);

	@Override
	public int size() {
		// Size comes from the data block, so data must be set before size is called.
		return data.getSize();
	}

}
