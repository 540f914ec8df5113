package com.fenreren.kf;

import com.fenreren.elflw.allocator.MemoryBlock;
import com.fenreren.elflw.allocator.SectionAllocator;
import com.fenreren.elflw.input.AbstractElfLoader;
import com.fenreren.elflw.input.ElfLoaderError;
import com.fenreren.elflw.input.soar.ElfLoaderSoar;
import com.fenreren.elflw.input.soar.ElfSoarMicroJvmConstants;
import com.fenreren.elflw.nodes.AllocationSection;
import com.fenreren.elflw.nodes.DynamicAllocationSection;
import com.fenreren.elflw.nodes.ElfRelocatableUnit;
import com.fenreren.elflw.nodes.ElfUnit;
import com.fenreren.elflw.nodes.ProgAllocationSection;
import com.fenreren.elflw.nodes.RelocationEntry;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.Section;
import com.fenreren.elflw.nodes.SymbolTableEntry;
import com.fenreren.elflw.nodes.SymbolTableSection;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Class used to load dynamic features in RAM. The linking is
 * delegated to {@link ElfLoaderSoar}.
 * <p>
 * The features must be generated with symbols with the following names:<ul>
 * <li>for features: <code>"_java_signature_start"</code>,
 * <li>for Java kernel: <code>"_java_kernel_signature_start"</code>,
 * <li>for features type marker table: <code>"_java_header_types_start"</code>,
 * <li>for features header table: <code>"_java_features_start"</code>.
 * </ul>
 * A prefix can be added before these symbols by setting the property system
 * <code>"com.fenreren.kf.symprefix"</code>.
 * <p>
 * Debug traces can be printed by setting the property system
 * <code>"com.fenreren.kf.debug"</code>. 
 */
public class DynamicFeatureLoader implements IFeatureLoader {
    
    /**
     * Loading exception code to notify that a symbol hasn't been found. The information
     * parameter is the symbol name.
     */
    public static final int UNKNOWN_SYMBOL = 50;

    /**
     * Loading exception code to notify that a symbol has no value.
     * The information parameter is the symbol name.
     */
    public static final int UNDEFINED_SYMBOL = 51;

    /**
     * Loading exception code to notify where symbol+addend has no intersection with
     * the Dynamic Feature Header Table.
     */
    public static final int RELOCATION_ERROR1 = 52;

    /**
     * Loading exception code to notify where symbol+addend has some bits overwritten.
     */
    public static final int RELOCATION_ERROR2 = 53;

    /**
     * Unexpected loading exception.
     */
    public static final int UNEXPECTED_LOADFEATURE_ERROR = 54;
    
    /**
     * Loading exception code for a section whose alignment is below 1. The information parameter
     * is that alignment.
     */
    public static final int INVALID_ALIGNMENT = 55;
    
    /**
     * Unexpected error when copying data.
     */
    public static final int UNEXPECTED_COPY_ERROR = 56;
    
    /**
     * Not enough memory to load the dynamic feature, when the allocation of a memory block
     * failed.
     */
    public static final int NOT_ENOUGH_MEMORY = 57;
    
    /**
     * A dynamic feature cannot be loaded because there is already too much dynamic features loaded.
     */
    public static final int TOO_MANY_DYNAMIC_FEATURES = 58;
    
    /**
     * The prefix of the system properties read by this loader.
     */
    private static final String PROPERTY_PREFIX = "com.fenreren.kf.";
    
    /**
     * The prefix symbol property to be defined if architecture specific.
     */
    private static final String PROPERTY_ARCH_SYMBOL_PREFIX = "symprefix";
    
    /**
     * The default prefix for the symbols when the prefix symbol property isn't defined,
     * or by default.
     */
    private static final String DEFAULT_ARCH_SYMBOL_PREFIX = "";
    
    /**
     * Should a debug-mode be used?
     */
    private final boolean debugMode = Boolean.getBoolean(PROPERTY_PREFIX+"debug");
    
    /**
     * Symbol names as raw bytes, built once with the optional prefix, to compare byte per byte
     * with ELF symbol names.
     */
    private static final byte[] TYPES_HEADER_SYMBOL;
    private static final byte[] FEATURES_START_SYMBOL;
    
    private static final byte[] SOAR_SIGNATURE_SYMBOL;
    private static final byte[] KERNEL_SIGNATURE_SYMBOL;
    
    static {
        // The prefix is trimmed, so a prefix made only of blanks acts as no prefix.
        String symbolPrefix = System.getProperty(PROPERTY_PREFIX+PROPERTY_ARCH_SYMBOL_PREFIX,
                DEFAULT_ARCH_SYMBOL_PREFIX).trim();
        // getBytes() uses the platform default charset, so these names only match ASCII symbol
        // names reliably.
        TYPES_HEADER_SYMBOL = (symbolPrefix+"_java_header_types_start").getBytes();
        FEATURES_START_SYMBOL = (symbolPrefix+"_java_features_start").getBytes();
        
        SOAR_SIGNATURE_SYMBOL = (symbolPrefix+"_java_signature_start").getBytes();
        KERNEL_SIGNATURE_SYMBOL = (symbolPrefix+"_java_kernel_signature_start").getBytes();
    }
    
    
    /**
     * The ELF unit being loaded.
     */
    private ElfRelocatableUnit currentUnit;
    
    /**
     * The type header section address.
     */
    private int typeHeaderAddress;

    /**
     * The memory allocator for each feature.
     */
    private final HashMap<Feature, SectionAllocator> featureAllocationData = new HashMap<>();
    
    /**
     * Constructor.
     */
    public DynamicFeatureLoader() {
    }
    
    @Override
    public boolean canLoad(byte[] signature) {
        return AbstractElfLoader.canLoad(signature);
    }

    @Override
    public Feature load(IKernelFeatureLoader kernelLoader, byte[] signature, InputStream is)
            throws IOException, InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException {

        // The kernel decides how many dynamic features may coexist; refusing here avoids parsing
        // and allocating for nothing.
        if (!kernelLoader.canLoadDynamicFeature()) {
            throw new InvalidFormatException(TOO_MANY_DYNAMIC_FEATURES);
        }
        
        // Allocator of the memory blocks used by the sections of this feature
        SectionAllocator sectionAllocator = new NativeSectionAllocator();
        
        // Load the elf with our Soar
        // Stays -1, the failure value of loadFeatureByIndex, until the kernel loaded the feature, so
        // the finally block reclaims the memory of every failed load.
        long featureSectionDescriptor = -1l;
        try {
            // Sections created by this parse take their memory from sectionAllocator, so one
            // allocator owns every block of this feature.
            ElfLoaderSoar elfLoader = new ElfLoaderSoar(sectionAllocator);
            // Kept in a field because the symbol and relocation helpers read the unit being
            // loaded; cleared in the finally block.
            this.currentUnit = elfLoader.load(signature, is);
            // Check match the names ?
            SymbolTableEntry signatureEntry = getSymbolEntry(SOAR_SIGNATURE_SYMBOL);
            // Both signatures are read from the section data, which the parse already copied into
            // device memory.
            SymbolTableEntry expectedKernelSignatureEntry = getSymbolEntry(KERNEL_SIGNATURE_SYMBOL);
            
            // Check the signatures match ?
            kernelLoader.checkLoadedFeature(extractTargetBytes(expectedKernelSignatureEntry), extractTargetBytes(signatureEntry));
            ElfRelocatableUnit unit = currentUnit;
            
            // Allocate memory
            Section[] sections = unit.sections;
            // Only dynamic allocation sections get a native block. This must run before any
            // address lookup, since section-relative symbol addresses come from these blocks.
            for (int i = sections.length; --i >= 0; ) {
                Section section = sections[i];
                if (section instanceof DynamicAllocationSection) {
                    DynamicAllocationSection allocationSection = (DynamicAllocationSection) section;
                    // Allocate
                    int alignment = section.alignment;
                    if (alignment < 1) {
                        throw new InvalidFormatException(INVALID_ALIGNMENT, String.valueOf(alignment));
                    }
                    // A null block means the native allocator returned descriptor 0.
                    MemoryBlock block = sectionAllocator.allocate(alignment, allocationSection.memSize());
                    if (block == null) {
                        throw new InvalidFormatException(NOT_ENOUGH_MEMORY);
                    }
                    allocationSection.memoryBlock = block;
                }
            }
            
            // Compute the typeHeaderAddress (in RAM)
            this.typeHeaderAddress = getSymbolAddress(TYPES_HEADER_SYMBOL);
            
            // Resolve relocation
            for (int i = sections.length; --i >= 0; ) {
                Section section = sections[i];
                if (section instanceof RelocationSection) {
                    RelocationSection rs = (RelocationSection)section;
                    Section targetSection = rs.targetSection;
                    // only address section are patch-able (.debug does not need relocation)
                    if (targetSection instanceof AllocationSection) {
                        applyRelocations(rs);
                    }
                }
            }
            
            if (this.debugMode) {
                SymbolTableSection section = unit.symbolTableSection;
                // Walks from the last symbol down to index 1; index 0 is the reserved null symbol
                // in ELF. ELF lists local symbols before global ones, so the first local symbol
                // met ends the global part.
                for (int i = section.nbEntries(); --i>0; ) {
                    SymbolTableEntry entry = AbstractElfLoader.loadSymbolTableEntry(unit, section, i);
                    if (entry.isLocal())
                        break;
                    if (entry.targetSection != null) {
                        int address = getSymbolAddress(entry);
                        System.out.println(new String(entry.name)+" = "+address+" / "+toHexString(address));
                    }
                }
            }
            
            // Load the features
            int featuresHeaderStart = getSymbolAddress(FEATURES_START_SYMBOL);
            // Returns -1 on failure; any other value describes the loaded feature.
            featureSectionDescriptor = kernelLoader.loadFeatureByIndex(featuresHeaderStart, 0);
        } catch(ElfLoaderError e) {
            // Any parse error is reported as format error code 2, with the loader message.
            throw new InvalidFormatException(2, e.getMessage());
        } finally {
            // Free up the allocated section of the dynamic feature
            if (featureSectionDescriptor == -1l) {
                // On failure every block of this feature is freed and the allocator can't be used
                // again.
                sectionAllocator.reclaim();
            }
            this.currentUnit = null;
        }
        
        // Everything goes fine, let's return the loaded feature
        if (featureSectionDescriptor != -1) {
            Feature f = new Feature(this, featureSectionDescriptor);
            // Keep reference on allocation data in case of unload
            this.featureAllocationData.put(f, sectionAllocator);
            return f;            
        } else {
            throw new InvalidFormatException(UNEXPECTED_LOADFEATURE_ERROR, String.valueOf(featureSectionDescriptor));
        }
    }

    /**
     * Returns a byte array that contains the data of the given symbol entry.
     * @param s the given symbol entry.
     * @return the associated data.
     */
    private byte[] extractTargetBytes(SymbolTableEntry s) {
        // The symbol size sets the array length; its value is the offset inside the section data.
        byte[] targetBytes = new byte[s.size];
        ((ProgAllocationSection)s.targetSection).data.copyTo(s.value, targetBytes, 0, s.size);
        return targetBytes;
    }

    /**
     * Returns a hexadecimal representation of the given integer.
     * @param address the integer to convert.
     * @return the hexadecimal representation.
     */
    private String toHexString(int address) {
        StringBuffer sb = new StringBuffer();
        sb.append("0x");
        String hex = Integer.toHexString(address);
        // Pads to 8 hex digits, e.g. 26 gives "0x0000001a". A negative value already has 8 digits
        // and gets no padding.
        for (int i = 8 - hex.length(); --i>=0; )
            sb.append('0');
        sb.append(hex);
        return sb.toString();
    }

    /**
     * Resolves the relocations of the given relocation section.
     * @param rs the related relocation section.
     * @throws InvalidFormatException if writing has some issue.
     */
    private void applyRelocations(RelocationSection rs) throws InvalidFormatException {
        ElfUnit unit = this.currentUnit;
        byte[] relocationData = rs.data;
        int nbEntries = rs.nbEntries();
        
        MemoryBlock data = rs.targetSection.data;
        boolean lsbAndNotMsb = unit.lsbAndNotMsb;
        // Entries are applied in file order, from index 0.
        for (int i = -1; ++i < nbEntries; ) {
            RelocationEntry entry = AbstractElfLoader.loadRelocationEntry(unit, rs, i);
            int addend;
            if (!rs.withAddend) {
                // Without an explicit addend, the addend is the word already stored at the patched
                // offset, as in ELF REL entries.
                addend = data.readU4(entry.offset, lsbAndNotMsb);
            } else {
                addend = entry.addend;
            }           
            // Relocation types: 0 does nothing, 1 writes the absolute address plus addend, 3
            // merges a type header relative address into the word. Any other type stops loading
            // with an AssertionError.
            switch(entry.info) {
                case ElfSoarMicroJvmConstants.R_SOAR_None:
                    break;
                case ElfSoarMicroJvmConstants.R_SOAR_SymPlusAddend:
                    data.writeU4(entry.offset, lsbAndNotMsb, symPlusAddend(entry,addend));
                    break;
                case ElfSoarMicroJvmConstants.R_SOAR_SymFromTypeHeaderAndMaskPlusAddend:
                    // Type 3 rules: every bit of the relative address must already be set in the
                    // stored word, and must not overlap the addend. E.g. stored word 0x30,
                    // relative address 0x10, explicit addend 0x03: the word becomes 0x13.
                    int relativeAddr = symPlusTypeHeaderSymb(entry);
                    if (relativeAddr != (relativeAddr & data.readU4(entry.offset, lsbAndNotMsb)))
                        throw new InvalidFormatException(DynamicFeatureLoader.RELOCATION_ERROR1);
                    if ((relativeAddr & addend) != 0)
                        throw new InvalidFormatException(DynamicFeatureLoader.RELOCATION_ERROR2);
                    data.writeU4(entry.offset, lsbAndNotMsb, relativeAddr | addend);
                    break;
                default:
                    throw new AssertionError();
            }
        }
    }

    /**
     * Returns the unsigned integer read at some offset in the given byte array.
     * @param bytes the byte array to read from.
     * @param ptr the entry point from which the decoding must be done.
     * @param lsbAndNotMsb if an Endianness.LITTLE_ENDIAN is used <code>true</code>, <code>false</code> otherwise for
     *            an Endianness.BIG_ENDIAN.
     * @return the unsigned integer.
     */
    public static int u4(byte[] bytes, int ptr, boolean lsbAndNotMsb) {
        if (lsbAndNotMsb) {
            // Little-endian: bytes 78 56 34 12 give 0x12345678; big-endian reads the same bytes as
            // 0x78563412. The int holds all 32 bits, so values above 0x7FFFFFFF come back
            // negative.
            return (bytes[ptr++] & 0xFF) | ((bytes[ptr++] & 0xFF)<<8) | ((bytes[ptr++] & 0xFF)<<16) |
                ((bytes[ptr] & 0xFF)<<24);
        } else {
            return ((bytes[ptr++] & 0xFF)<<24) | ((bytes[ptr++] & 0xFF)<<16) |
                    ((bytes[ptr++] & 0xFF)<<8) | (bytes[ptr] & 0xFF);
        }
    }

    /**
     * Returns the symbol address of the given relocation entry, relative to the
     * type header address.
     * @param entry the related relocation entry.
     * @return the relative symbol address
     * @throws InvalidFormatException if the symbol has some issues.
     */
    private int symPlusTypeHeaderSymb(RelocationEntry entry) throws InvalidFormatException {
        // Can be negative when the symbol lies below the type header; the bit checks in
        // applyRelocations then apply to that two's complement value.
        return getSymbolAddress(entry.symbolEntry) - typeHeaderAddress;
    }

    /**
     * Returns the {@link SymbolTableEntry} of the given symbol.
     * @param symbolName the name of the symbol to check.
     * @return the symbol entry.
     * @throws InvalidFormatException if the symbol is not found.
     */
    private SymbolTableEntry getSymbolEntry(byte[] symbolName) throws InvalidFormatException {
        ElfUnit unit = this.currentUnit;
        SymbolTableSection section = unit.symbolTableSection;
        // Searched from the last entry down to index 1, so with duplicate names the highest index
        // wins, and the null symbol at index 0 is never matched.
        for (int i = section.nbEntries(); --i>0; ) {
            SymbolTableEntry entry = AbstractElfLoader.loadSymbolTableEntry(unit, section, i);
            if (equals(entry.name, symbolName)) {
                return entry;
            }
        } 
        throw new InvalidFormatException(DynamicFeatureLoader.UNKNOWN_SYMBOL, new String(symbolName));
    }
    
    /**
     * Returns the symbol address of a given symbol.
     * @param symbolName the name of the symbol to check.
     * @return the symbol address.
     * @throws InvalidFormatException if the symbol has some issues.
     */
    private int getSymbolAddress(byte[] symbolName) throws InvalidFormatException {
        return getSymbolAddress(getSymbolEntry(symbolName));
    }
    
    /**
     * Returns the symbol address of the given symbol plus the given addend.
     * @param entry the related symbol entry.
     * @param addend the addend to merge.
     * @return the symbol address.
     * @throws InvalidFormatException if the symbol has some issues.
     */
    private int symPlusAddend(RelocationEntry entry, int addend) throws InvalidFormatException {
        return getSymbolAddress(entry.symbolEntry) + addend;
    }
    
    /**
     * Returns the symbol address of the given symbol.
     * @param symbolEntry the symbol entry to check.
     * @return the symbol address.
     * @throws InvalidFormatException if the symbol has some issues.
     */
    private int getSymbolAddress(SymbolTableEntry symbolEntry) throws InvalidFormatException {
        if (symbolEntry.isUndefined()) {
            throw new InvalidFormatException(DynamicFeatureLoader.UNDEFINED_SYMBOL, new String(symbolEntry.name));
        } else if (symbolEntry.isAbsolute()) {
            // Absolute symbols keep their value without any section base.
            return symbolEntry.value;
        } else {
            Section targetSection = symbolEntry.targetSection;
            // The 64-bit block address is truncated to int before adding the value, e.g. block
            // 0x20001000 plus value 0x40 gives 0x20001040.
            return (int) ((AllocationSection)targetSection).getMemoryBlock().getAddress() + symbolEntry.value;
        }
    }
    
    /**
     * Determines if the contents of two byte arrays is equal (i.e. byte-per-byte comparison).
     * @param array1
     * @param array2
     * @return <code>true</code> if the two byte arrays have the same contents
     */
    public static boolean equals(byte[] array1, byte[] array2) {
        // Neither array may be null.
        if (array1.length != array2.length)
            return false;
        for (int i = array1.length; --i >= 0; ) {
            if (array1[i] != array2[i])
                return false;
        }
        return true;
    }

    @Override
    public boolean unload(Feature f) {
        // The native side must release the feature before its memory is freed, so a refused unlink
        // stops before any block is reclaimed.
        boolean result = DynamicLoaderNatives.unlink(f);
        if (!result) {
            throw new AssertionError();
        }
        // Reclaim all allocated ram
        SectionAllocator sectionAllocator = this.featureAllocationData.remove(f);
        sectionAllocator.reclaim();
        
        return true;
    }
}
