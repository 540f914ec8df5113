package com.fenreren.elflw.nodes;

import com.fenreren.elflw.allocator.MemoryBlock;

/**
 * A section that is allocated in memory at runtime.
 *
 */
public interface AllocationSection {
	/**
	 * Bytes reserved in memory at runtime, which can differ from the bytes stored in the file.
	 */
	int memSize();
	MemoryBlock getMemoryBlock();
}
