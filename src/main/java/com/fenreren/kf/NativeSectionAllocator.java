package com.fenreren.kf;

import com.fenreren.elflw.allocator.MemoryBlock;
import com.fenreren.elflw.allocator.SectionAllocator;

import java.util.ArrayList;

/**
 * A {@link SectionAllocator} that calls {@link DynamicLoaderNatives} to reserve / free
 *  the memory blocks needed. 
 */
public class NativeSectionAllocator implements SectionAllocator {
    
    /**
     * A list of all blocks created by this allocator.
     */
    private ArrayList<NativeMemoryBlock> allocatedBlocks = new ArrayList<NativeMemoryBlock>();

    @Override
    public MemoryBlock allocate(int alignment, int size) {
        // Descriptor 0 means the native side couldn't reserve the block; the caller then receives
        // null.
        long memoryBlockDescriptor = DynamicLoaderNatives.allocate(alignment, size);
        if (memoryBlockDescriptor == 0l)
            return null;
        // The start address is asked once and cached in the block.
        NativeMemoryBlock b = new NativeMemoryBlock(memoryBlockDescriptor, 
                DynamicLoaderNatives.getSectionStartAddress(memoryBlockDescriptor), size);
        // Every successful block is recorded so that reclaim can free all of them.
        this.allocatedBlocks.add(b);
        return b;
    }
    
    @Override
    public void reclaim() {
        for (NativeMemoryBlock m : this.allocatedBlocks) {
            DynamicLoaderNatives.free(m.memoryBlockDescriptor);
        }
        // After reclaim the list is gone, so this allocator can neither allocate nor reclaim
        // again.
        this.allocatedBlocks = null;
    }
}
