/*
 * Describes a section that needs memory at runtime but stores no bytes in the ELF image. Its file
 * size is zero, while memSize reports the reserved amount.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;
import com.fenreren.elflw.allocator.MemoryBlock;

/**
 * A dynamic allocation section (memory is not reserved in the ELF Image).
 */
public class DynamicAllocationSection extends Section implements
		AllocationSection {
	/**
	 * Bytes to reserve at runtime; memSize returns this value.
	 */
	public int memorySize;

	/** Runtime allocation */
	public MemoryBlock memoryBlock;

	public DynamicAllocationSection(int align, int memSize) {
		super(align);
		this.memorySize = memSize;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateDynamicAllocationSection(this);
	}

	@Override
	public int size() {
		// Zero because no bytes are stored; imageSize returns this same value.
		return 0;
	}

	@Override
	public int memSize() {
		return memorySize;
	}

	public int imageSize() {
		return size();
	}

	public boolean isProgramImagePart() {
		return false;
	}

	@Override
	public MemoryBlock getMemoryBlock() {
		return memoryBlock;
	}

}
