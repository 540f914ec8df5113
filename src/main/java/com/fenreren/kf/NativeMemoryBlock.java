package com.fenreren.kf;

import com.fenreren.elflw.allocator.MemoryBlock;

/**
 * A memory block allocated by a {@link NativeSectionAllocator}.
 */
public class NativeMemoryBlock implements MemoryBlock {
    
    /**
     * Public so that NativeSectionAllocator can free the block by its descriptor.
     */
    public long memoryBlockDescriptor;
    
    /**
     * The start address of the block.
     */
    private long sectionStartAddress;
    
    /**
     * The size of the block.
     */
    private int size;
    
    /**
     * Creates a block for a memory area reserved by {@link DynamicLoaderNatives}.
     * @param memoryBlockDescriptor the native block descriptor.
     * @param sectionStartAddress the start address of the block.
     * @param size the size of the block.
     */
    public NativeMemoryBlock(long memoryBlockDescriptor, long sectionStartAddress, int size) {
        this.memoryBlockDescriptor = memoryBlockDescriptor;
        this.sectionStartAddress = sectionStartAddress;
        this.size = size;
    }
    
    @Override
    public int getSize() {
        return this.size;
    }
    
    @Override
    public void copyFrom(byte[] src, int srcOffset, int dstOffset, int length) {
        if (!DynamicLoaderNatives.copyFrom(this.memoryBlockDescriptor, src, srcOffset, dstOffset, length)) {
            // A failed native copy is reported as an out-of-bounds access, the only failure
            // callers of this interface see.
            throw new ArrayIndexOutOfBoundsException();
        }
    }
    
    @Override
    public void copyTo(int srcOffset, byte[] dst, int dstOffset, int length) {
        if (!DynamicLoaderNatives.copyTo(this.memoryBlockDescriptor, srcOffset, dst, dstOffset, length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    public int readU4(int offset, boolean lsbAndNotMsb) {
        // Unlike the copies, the native status of reads and writes is not checked here.
        return DynamicLoaderNatives.readU4(this.memoryBlockDescriptor, offset, lsbAndNotMsb);
    }

    @Override
    public void writeU4(int offset, boolean lsbAndNotMsb, int data) {
        DynamicLoaderNatives.writeU4(this.memoryBlockDescriptor, offset, lsbAndNotMsb, data);
    }

    @Override
    public long getAddress() {
        return this.sectionStartAddress;
    }
}
