/*
 * Callers must check allocate for null; no method frees a single block, so each block stays valid
 * until reclaim.
 */
package com.fenreren.elflw.allocator;

/**
 * Allocates the memory blocks of the sections of one unit, and frees them all at once.
 */
public interface SectionAllocator {
	/**
	 * @return the block, or <code>null</code> if it couldn't be allocated.
	 */
	MemoryBlock allocate(int alignment, int size);

	void reclaim();
}
