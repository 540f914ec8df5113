package com.fenreren.kf;

import ej.kf.Feature;

/**
 * Natives used by the {@link DynamicFeatureLoader} class.
 */
public class DynamicLoaderNatives {
    /**
     * Reserves a memory block for a section.
     * @param alignment the alignment requirements of the block to allocate.
     * @param size the size requirements of the block to allocate.
     * @return a descriptor on the memory block or <code>0</code> if the section
     *  couldn't be allocated.
     */
    public static native long allocate(int alignment, int size);
    
    /**
     * @param memoryBlockDescriptor the descriptor of a memory block.
     * @return start address of a block.
     */
    public static native long getSectionStartAddress(long memoryBlockDescriptor);

    /**
     * Copies bytes to the memory of a memory block.
     * @param memoryBlockDescriptor the descriptor of a memory block.
     * @param data the data to copy.
     * @return <code>true</code> if the data have been copied.
     */
    public static native boolean copy(long memoryBlockDescriptor, byte[] data);
    
    /**
     * Copies bytes to the memory of a memory block.
     * @param memoryBlockDescriptor the descriptor of a memory block.
     * @param src the source bytes.
     * @param srcOffset the start of the source bytes to copy.
     * @param dstOffset the start of the destination to copy.
     * @param length the number of bytes to copy.
     * @return <code>true</code> if the data have been copied.
     */
    public static native boolean copyFrom(long memoryBlockDescriptor,
            byte[] src, int srcOffset, int dstOffset, int length);

    /**
     * Copies bytes from the memory of a memory block.
     * @param memoryBlockDescriptor the descriptor of a memory block.
     * @param srcOffset the start of the data to copy.
     * @param dst the destination bytes.
     * @param dstOffset the start of the destination to copy.
     * @param length the number of bytes to copy.
     * @return <code>true</code> if the data have been copied.
     */
    public static native boolean copyTo(long memoryBlockDescriptor,
            int srcOffset, byte[] dst, int dstOffset, int length);
    
    /**
     * Free a section. It's descriptor isn't valid anymore after this call.
     * @param memoryBlockDescriptor the descriptor of a memory block.
     */
    public static native void free(long memoryBlockDescriptor);
    
    /**
     * Reads 4 bytes at offset in the block, in little-endian order when lsbAndNotMsb is true and
     * big-endian otherwise.
     */
    public static native int readU4(long memoryBlockDescriptor, int offset, boolean lsbAndNotMsb);
    
    /**
     * Writes data as 4 bytes at offset in the block, in the same byte order convention as readU4.
     * It returns no status, so callers get no failure signal.
     */
    public static native void writeU4(long memoryBlockDescriptor, int offset, boolean lsbAndNotMsb, int data);
    
    /**
     * Notify the native part for the given feature to be unloaded.
     * @param feature the feature targeted by the unload call.
     * @return <code>true</code> when the feature could be unlinked.
     */
    public static native boolean unlink(Feature feature);
}
