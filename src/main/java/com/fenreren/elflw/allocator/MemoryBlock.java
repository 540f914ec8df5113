/*
 * Offsets count from the block start; the U4 methods take the unit's byte order, true meaning
 * little-endian.
 */
package com.fenreren.elflw.allocator;

/**
 * A block of memory holding a section at runtime.
 */
public interface MemoryBlock {
	int getSize();

	void copyFrom(byte[] src, int srcOffset, int dstOffset, int length);

	void copyTo(int srcOffset, byte[] dst, int dstOffset, int length);

	int readU4(int offset, boolean lsbAndNotMsb);

	void writeU4(int offset, boolean lsbAndNotMsb, int data);

	long getAddress();
}
