/*
 * Reads a 32-bit relocatable ELF object from a stream in one forward pass and builds an
 * ElfRelocatableUnit from it. load checks the file header, reads every section header, then reads
 * each section's bytes in header order, skipping the gaps between them. The stream is never
 * rewound, so the section headers must sit right after the 52-byte file header and section offsets
 * must not decrease. A second pass over the sections calls generateUsing, with currentSectionIndex
 * choosing the header the callbacks read. This links relocation sections to their target and
 * symbol table, and symbol tables to their string table. The static helpers then decode relocation
 * and symbol entries on demand from the linked sections.
 */
package com.fenreren.elflw.input;

import com.fenreren.elflw.ElfConstants;
import com.fenreren.elflw.ElfGenerator;
import com.fenreren.elflw.allocator.MemoryBlock;
import com.fenreren.elflw.allocator.SectionAllocator;
import com.fenreren.elflw.nodes.AllocationSection;
import com.fenreren.elflw.nodes.DynamicAllocationSection;
import com.fenreren.elflw.nodes.ElfRelocatableUnit;
import com.fenreren.elflw.nodes.ElfUnit;
import com.fenreren.elflw.nodes.ProgAllocationSection;
import com.fenreren.elflw.nodes.ProgControlSection;
import com.fenreren.elflw.nodes.ProgSection;
import com.fenreren.elflw.nodes.RelocationEntry;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.Section;
import com.fenreren.elflw.nodes.StringSection;
import com.fenreren.elflw.nodes.SymbolTableEntry;
import com.fenreren.elflw.nodes.SymbolTableSection;
import com.fenreren.elflw.nodes.TargetSpecificSection;
import com.fenreren.elflw.support.Header;
import com.fenreren.elflw.support.SectionHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractElfLoader implements ElfConstants, InconsistentLibraryErrorConstants,
		ErrorMessagesConstants, ElfGenerator
{
	/**
	 * Chunk size used for copying section bytes and skipping padding; Integer.getInteger replaces
	 * it with the system property named below when that property is set and parses as an int.
	 */
	private static int TMP_TRANSFER_BUFFER_SIZE = 512;
	private static final String PROPERTY_PREFIX = "com.fenreren.kf.";
	static
	{
		TMP_TRANSFER_BUFFER_SIZE = Integer.getInteger(PROPERTY_PREFIX+"transferBufferSize",
				TMP_TRANSFER_BUFFER_SIZE);
	}

	/**
	 * Byte order of the file being loaded, set by loadHeader(InputStream); the instance u2/u4 read
	 * it, so every multi-byte field decoded after the header follows the file's encoding.
	 */
	public boolean lsbAndNotMsb;

	public abstract int supportedMachine();

	public abstract String getTag();

	/**
	 * Only the first four bytes are tested against the ELF magic; extra bytes are ignored, and
	 * fewer than four returns false.
	 */
	public static boolean canLoad( byte[] bytes)
	{
		if (bytes.length < 4)
			return false;
		if (bytes[0] != (byte) 0x7f)
			return false;
		if (bytes[1] != (byte) 'E')
			return false;
		if (bytes[2] != (byte) 'L')
			return false;
		if (bytes[3] != (byte) 'F')
			return false;
		return true;
	}

	private SectionAllocator sectionAllocator;

	public AbstractElfLoader( SectionAllocator sectionAllocator)
	{
		this.sectionAllocator = sectionAllocator;
	}

	/**
	 * Decodes one 40-byte ELF32 section header (ten 4-byte fields in standard order) starting at
	 * ptr and returns ptr advanced by 40.
	 */
	private int loadHeader( SectionHeader sectionHeader, byte[] bytes, int ptr)
	{
		sectionHeader.name = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.type = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.flags = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.addr = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.offset = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.size = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.link = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.info = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.addralign = u4(bytes,ptr);
		ptr += 4;
		sectionHeader.entsize = u4(bytes,ptr);
		ptr += 4;
		return ptr;
	}

	/**
	 * The caller has already consumed the four signature bytes passed here, so the stream starts
	 * at file offset 4.
	 */
	public ElfRelocatableUnit load( byte[] elfSignature, InputStream is) throws IOException, ElfLoaderError
	{
		if (!canLoad(elfSignature))
			throw new ElfLoaderError().invalidELFSignature(elfSignature);

		// Header
		Header header = loadHeader(is);
		if (header.e_ident_class != ELFCLASS32)
			throw new ElfLoaderError().inconsistentLibrary(InconsistentLibraryErrorConstants.ELF64CLASS);
		// Section headers must directly follow the header because the stream is only read forward.
		if (header.e_shoff != 52)
			throw new ElfLoaderError().inconsistentLibrary(ExpectedSectionsHeadersRightAfterUnitHeader);
		// From here on absoluteBytesPtr mirrors the stream position, and section offsets are
		// compared against it.
		int absoluteBytesPtr = 52;

		// First section
		int size = 40;
		byte[] bytes =  new byte[size];
		readFully(is, bytes, 0, bytes.length);
		absoluteBytesPtr += size;
		int ptr = 0;
		SectionHeader firstSection = new SectionHeader();
		ptr = loadHeader(firstSection, bytes, ptr);
		// When e_shnum is 0, the real count comes from the size field of header 0, as ELF extended
		// numbering does.
		int nbSections = header.e_shnum;
		if (nbSections == 0)
			nbSections = firstSection.size;
		if (nbSections <= 0)
			throw new ElfLoaderError().inconsistentLibrary(ExpectedSectionsHeadersRightAfterUnitHeader);
		int strTableHeaderIndex = header.e_shstrndx;
		if (strTableHeaderIndex == 65535) // SHN_XINDEX
			strTableHeaderIndex = firstSection.link;

		// Headers
		SectionHeader strTableHeader = null;
		// The array starts with at most 16 slots and doubles, capped at nbSections, so a huge
		// count from a bad header is not allocated up front; e.g. 20 sections grow from 16 to 20
		// at i=16, ending with length nbSections.
		SectionHeader[] sectionHeaders = new SectionHeader[Math.min(nbSections, 16)];
		sectionHeaders[0] = firstSection;
		// Starts at i=1 because header 0 was read above; the same 40-byte buffer is reused for
		// every header.
		for (int i = 0; ++i < nbSections;)
		{
			readFully(is, bytes, 0, bytes.length);
			absoluteBytesPtr += bytes.length;
			if (i == sectionHeaders.length)
			{
				SectionHeader[] grown = new SectionHeader[(int) Math.min((long) nbSections, 2L * i)];
				System.arraycopy(sectionHeaders, 0, grown, 0, i);
				sectionHeaders = grown;
			}
			SectionHeader sh = sectionHeaders[i] = new SectionHeader();
			if (i == strTableHeaderIndex)
				strTableHeader = sh;
			loadHeader(sh, bytes, 0);
		}
		if ((strTableHeader == null) && (sectionHeaders.length > 1))
			throw new ElfLoaderError().inconsistentLibrary(NoStringTableForHeaderButMoreThanOneSection);

		// Create unit
		ElfRelocatableUnit unit = currentUnit =
			new ElfRelocatableUnit(header.e_machine,header.lsbAndNotMsb(), header.e_flags);
		// Index 0, the null section, gets no Section, so sections[k] belongs to header k+1.
		Section[] sections = new Section[nbSections - 1];
		// A one-element array lets createSection and the extract methods advance the shared stream
		// position.
		int[] absoluteBytesPtrRef = new int[] {absoluteBytesPtr};
		// Example: five headers end at 52+5*40=252; if the first section has offset 256,
		// createSection skips 4 bytes.
		for (int i = 0; ++i < nbSections;)
		{
			sections[i-1] = createSection(i, sectionHeaders[i], absoluteBytesPtrRef, is);
		}
		unit.sections = sections;

		// Generate from predecessors
		this.sectionHeaders = sectionHeaders;
		// currentSectionIndex is i+1 because sections is shifted by one against sectionHeaders; a
		// section may already have been linked while handling another one, which
		// generateSymbolTableSection tolerates.
		for (int i = sections.length; --i >= 0;)
		{
			currentSectionIndex = i+1;
			sections[i].generateUsing(this);
		}

		// symbolTableSection is only set during generation, so its presence can be checked only
		// after the loop.
		if (unit.symbolTableSection == null)
			throw new ElfLoaderError().inconsistentLibrary(ExpectedASymbolTableSection);
		return unit;
	}

	protected SectionHeader[] sectionHeaders;
	protected int currentSectionIndex;
	private SectionHeader currentSectionHeader()
	{
		return sectionHeaders[currentSectionIndex];
	}
	/**
	 * Lets a callback generate a referenced section under that section's own header. It then
	 * restores the caller's index, so the caller's later currentSectionHeader reads still see its
	 * own header.
	 */
	private void generateSaveAndRestoreContext( Section section, int index)
	{
		int previous = this.currentSectionIndex;
		this.currentSectionIndex = index;
		section.generateUsing(this);
		this.currentSectionIndex = previous;
	}

	/**
	 * Reads the section's whole contents into a new array and advances the shared position by its
	 * length.
	 */
	public byte[] extractDataAsByteArray( SectionHeader sh, int[] absolutePtrRef, InputStream is)
	throws IOException
	{
		byte[] data;
		if (sh.type != SHT_NOBITS)
		{
			data = readData(is, sh.size);
		}
		else
		{
			data = null;
		}
		absolutePtrRef[0] += data.length;
		return data;
	}

	/**
	 * Grows the buffer by doubling, capped at size, and fills each array completely before
	 * growing; e.g. size 1300 with a 512 buffer fills 512, then 1024, then 1300. Size 0 returns an
	 * empty array. A negative size, from a u4 value of 2^31 or more, throws. The max with 1 keeps
	 * the buffer non-empty when the property is 0 or negative.
	 */
	private byte[] readData( InputStream is, int size)
		throws IOException
	{
		if (size < 0)
			throw new ElfLoaderError().cannotAllocate(size);
		byte[] data = new byte[Math.min(size, Math.max(TMP_TRANSFER_BUFFER_SIZE, 1))];
		int offset = 0;
		while (offset < size)
		{
			if (offset == data.length)
			{
				byte[] grown = new byte[(int) Math.min((long) size, 2L * data.length)];
				System.arraycopy(data, 0, grown, 0, offset);
				data = grown;
			}
			readFully(is, data, offset, data.length - offset);
			offset = data.length;
		}
		return data;
	}

	/**
	 * Asks the section allocator for a block using the header's addralign and size, then reads the
	 * section chunk by chunk, passing each chunk to copyFrom together with the running total; a
	 * null block means allocation failed.
	 */
	public MemoryBlock extractDataAsMemoryBlock( SectionHeader sh, int[] absolutePtrRef, InputStream is)
			throws IOException
	{
		if (sh.type != SHT_NOBITS)
		{
			byte[] bytes = new byte[TMP_TRANSFER_BUFFER_SIZE];
			int size = sh.size;
			if (size < 0)
				throw new ElfLoaderError().cannotAllocate(size);
			MemoryBlock data = this.sectionAllocator.allocate(sh.addralign, size);
			if (data == null)
				throw new ElfLoaderError().cannotAllocate(size);
			for (int totalNbRead = 0; totalNbRead < size;)
			{
				int nbRead =
						is.read(bytes, 0, Math.min(size - totalNbRead, bytes.length));
				// A stream that ends early raises EOFException rather than returning a partly
				// filled block.
				if (nbRead == -1)
					throw new EOFException();
				data.copyFrom( bytes, 0, totalNbRead, nbRead);
				totalNbRead += nbRead;
			}
			absolutePtrRef[0] += size;
			return data;
		}
		else
		{
			// createSection calls this only for allocatable PROGBITS sections, never for NOBITS.
			throw new AssertionError();
		}
	}

	/**
	 * Skips forward from the current position to sh.offset, then builds the Section that matches
	 * the header type; only allocatable PROGBITS, REL, RELA, SYMTAB and STRTAB consume bytes.
	 */
	public Section createSection( int sectionIndex, SectionHeader sh, int[] absolutePtrRef, InputStream is)
	throws IOException
	{
		// Negative padding means the section starts before bytes already read, which a
		// forward-only stream cannot revisit.
		int padding = sh.offset - absolutePtrRef[0];
		if (padding < 0)
			throw new ElfLoaderError().inconsistentLibrary(NegativePadding);
		if (padding > 0)
		{
			byte[] skipped = new byte[Math.min(padding, Math.max(TMP_TRANSFER_BUFFER_SIZE, 1))];
			for (int remaining = padding; remaining > 0;)
			{
				int nbBytes = Math.min(remaining, skipped.length);
				readFully(is, skipped, 0, nbBytes);
				remaining -= nbBytes;
			}
		}
		absolutePtrRef[0] += padding;

		int flags = sh.flags;
		switch( sh.type)
		{
			case SHT_PROGBITS:
				// Flag bit 2 is SHF_ALLOC in ELF; allocatable code or data is placed in allocator
				// memory.
				if ((flags & 2) == 2)
				{
					MemoryBlock data = extractDataAsMemoryBlock(sh, absolutePtrRef, is);
					return new ProgAllocationSection( sh.addralign, data);
				}
				else
				{
					// Bytes of non-allocatable PROGBITS are not read here; they stay in the stream
					// and are skipped as padding before the next section.
					return new ProgControlSection( sh.addralign, null);
				}

			case SHT_NOBITS:
				if ((flags & 2) == 2)
				{
					// NOBITS takes no file bytes, so only its size is kept and the position does
					// not move.
					return new DynamicAllocationSection( sh.addralign, sh.size);
				}
				else
				{
					throw new ElfLoaderError().unknownSectionType(sectionIndex,sh.type);
				}

			case SHT_REL:
			{
				return new RelocationSection(sh.addralign, false,
						extractDataAsByteArray(sh, absolutePtrRef, is));
			}

			case SHT_RELA:
			{
				return new RelocationSection(sh.addralign , true,
						extractDataAsByteArray(sh, absolutePtrRef, is));
			}

			case SHT_SYMTAB:
			{
				return new SymbolTableSection(sh.addralign,
						extractDataAsByteArray(sh, absolutePtrRef, is));
			}

			case SHT_STRTAB:
				return new StringSection( sh.addralign, extractDataAsByteArray(sh, absolutePtrRef, is));

			default:
				throw new ElfLoaderError().unknownSectionType(sectionIndex,sh.type);
		}
	}

	/**
	 * Looks sections up through currentUnit, so it works only after load has created the unit.
	 */
	public Section section( int index)
	{
		return currentUnit.section( index);
	}

	public void generateStringSection( StringSection section)
	{
		// see generateSymbolTableSection
	}

	public void generateDynamicAllocationSection( DynamicAllocationSection section)
	{
	}

	/**
	 * For a relocation section, ELF puts the target section index in sh_info and the symbol table
	 * index in sh_link. The symbol table is generated first so that its string table is linked
	 * before loadRelocationEntry decodes entries.
	 */
	public void generateRelocationSection( RelocationSection rs)
	{
		SectionHeader sh = currentSectionHeader();

		ProgSection targetSection;
		try
		{
			rs.targetSection = targetSection = (ProgSection) section(sh.info);
		}
		catch (ClassCastException e)
		{
			throw new ElfLoaderError().inconsistentLibrary(NotAProgBitsSection);
		}
		SymbolTableSection symbolTable = rs.symbolTable = (SymbolTableSection) section(sh.link);
		generateSaveAndRestoreContext( symbolTable, sh.link);

		if (!(targetSection instanceof AllocationSection))  // only need to check if target is allocatable
			return;
		// ELF32 entry sizes: 8 bytes for REL (offset, info) and 12 for RELA (plus the addend).
		if ((rs.withAddend && (sh.entsize != 12))
			|| (!rs.withAddend && (sh.entsize != 8)))
			throw new ElfLoaderError().inconsistentLibrary(WrongExpectedEntrySize);
	}

	/**
	 * Reached both from the loop in load and from generateRelocationSection. The early return
	 * turns the second visit into a no-op, so the same table is not registered twice and does not
	 * trip the one-table check.
	 */
	public void generateSymbolTableSection( SymbolTableSection node)
	{
		if (node.stringSection != null)
			return;

		SectionHeader header = currentSectionHeader();
		StringSection stringTable = (StringSection) section(header.link);
		generateSaveAndRestoreContext( stringTable, header.link);
		node.stringSection = stringTable;
		// 16 bytes is the size of an ELF32 symbol entry, matching what loadSymbolTableEntry reads.
		if (header.entsize != 16)
			throw new ElfLoaderError().inconsistentLibrary(WrongExpectedEntrySize);
		if (currentUnit.symbolTableSection != null)
			throw new ElfLoaderError().inconsistentLibrary(ExpectedOnlyOneSymbolTableSection);
		currentUnit.symbolTableSection = node;
	}

	public void generateProgAllocationSection( ProgAllocationSection node)
	{
	// (Nothing to do)
	}

	public void generateProgControlSection( ProgControlSection node)
	{
		// nothing
	}

	public void generateTargetSpecificSection( TargetSpecificSection node){}

	/**
	 * load calls generateUsing only on sections; these unit- and entry-level callbacks throw if
	 * they are reached through this loader.
	 */
	public void generateElfRelocatableUnit( ElfRelocatableUnit unit)
	{
		throw new RuntimeException();
	}

	public void generateRelocationEntry( RelocationEntry entry)
	{
		throw new RuntimeException();
	}

	public void generateSymbolTableEntry( SymbolTableEntry node)
	{
		throw new RuntimeException();
	}

	/**
	 * Set by load; section() and symbol table registration read it.
	 */
	public ElfRelocatableUnit currentUnit;

	/**
	 * Reads the remaining 48 header bytes into positions 4..51 so that the EI_* indices and field
	 * offsets match the file; bytes 0..3 stay zero because the caller already consumed the
	 * signature. Both ELF classes pass here; load rejects 64-bit files afterwards.
	 */
	public Header loadHeader( InputStream is)
		throws IOException
	{
		Header header = new Header();
		byte[] bytes = new byte[52];
		readFully(is, bytes, 4, bytes.length - 4);
		header.e_ident_class
			= bytes[EI_CLASS];
		if ((header.e_ident_class != ELFCLASS32) && (header.e_ident_class != ELFCLASS64))
			throw new ElfLoaderError().invalidHeader(InternalWrong_ident_class);
		header.e_ident_data
			= bytes[EI_DATA];
		if ((header.e_ident_data != ELFDATA2LSB) && (header.e_ident_data != ELFDATA2MSB))
			throw new ElfLoaderError().invalidHeader(InternalWrong_ident_data);
		// Must be set before the first u2/u4 call below, since those decode using this field.
		lsbAndNotMsb = (header.e_ident_data == ELFDATA2LSB);
		header.e_ident_version
			= bytes[EI_VERSION];
		if (header.e_ident_version != EV_CURRENT)
			throw new ElfLoaderError().invalidHeader(InternalWrong_ident_version);
		header.e_ident_osabi
			= bytes[EI_OSABI];
		header.e_ident_abiversion
			= bytes[EI_ABIVERSION];
		// Fields after the 16-byte e_ident follow the ELF32 layout and end at byte 52.
		int ptr = 16;
		header.e_type = u2(bytes,ptr);
		ptr += 2;
		if (header.e_type != ET_REL)
			throw new ElfLoaderError().invalidHeaderType(header.e_type,ET_REL);
		header.e_machine = u2(bytes,ptr);
		ptr += 2;
		if (header.e_machine != supportedMachine())
			throw new ElfLoaderError().unsupportedArchitecture(header.e_machine,supportedMachine());
		header.e_version = u4(bytes,ptr);
		ptr += 4;
		if (header.e_version == 0)
			throw new ElfLoaderError().invalidHeader(InternalWrong_version);
		header.e_entry = u4(bytes,ptr);
		ptr += 4;
		header.e_phoff = u4(bytes,ptr);
		ptr += 4;
		header.e_shoff = u4(bytes,ptr);
		ptr += 4;
		header.e_flags = u4(bytes,ptr);
		ptr += 4;
		header.e_ehsize = u2(bytes,ptr);
		ptr += 2;
		header.e_phentsize = u2(bytes,ptr);
		ptr += 2;
		header.e_phnum = u2(bytes,ptr);
		ptr += 2;
		header.e_shentsize = u2(bytes,ptr);
		ptr += 2;
		header.e_shnum = u2(bytes,ptr);
		ptr += 2;
		header.e_shstrndx = u2(bytes,ptr);
		ptr += 2;
		return header;
	}

	/**
	 * InputStream.read may return fewer bytes than requested, so this loops until length bytes
	 * have arrived and throws EOFException at end of stream.
	 */
	private void readFully( InputStream is, byte[] bytes, int offset, int length)
		throws IOException
	{
		int end = offset + length;
		while (offset < end)
		{
			int nbRead = is.read(bytes,offset,end-offset);
			if (nbRead == -1)
				throw new EOFException();
			offset += nbRead;
		}
	}

	public static int u1( byte[] bytes, int ptr)
	{
		return bytes[ptr] & 0xff;
	}

	public int u2( byte[] bytes, int ptr)
	{
		return u2(bytes,ptr,lsbAndNotMsb);
	}
	public int u4( byte[] bytes, int ptr)
	{
		return u4(bytes,ptr,lsbAndNotMsb);
	}

	/**
	 * Example: bytes 0x34, 0x12 give 0x1234 when little-endian and 0x3412 when big-endian.
	 */
	public static int u2( byte[] bytes, int ptr, boolean lsbAndNotMsb)
	{
		if (lsbAndNotMsb)
		{
			return (bytes[ptr++]&0xff)
					| ((bytes[ptr++]&0xff) << 8);
		}
		else
		{
			return ((bytes[ptr++]&0xff) << 8)
					| (bytes[ptr++]&0xff);
		}
	}

	/**
	 * Results are signed ints, so values of 2^31 and above come back negative; this is why callers
	 * test sizes for < 0.
	 */
	public static int u4( byte[] bytes, int ptr, boolean lsbAndNotMsb)
	{
		if (lsbAndNotMsb)
		{
			return (bytes[ptr++]&0xff)
					| ((bytes[ptr++]&0xff) << 8)
					| ((bytes[ptr++]&0xff) << 16)
					| ((bytes[ptr]&0xff) << 24);
		}
		else
		{
			return ((bytes[ptr++]&0xff) << 24)
					| ((bytes[ptr++]&0xff) << 16)
					| ((bytes[ptr++]&0xff) << 8)
					| (bytes[ptr]&0xff);
		}
	}

	/**
	 * Inverse of u4 with the same byte order: writes four bytes at ptr.
	 */
	public static void writeU4( byte[] bytes, int ptr, boolean lsbAndNotMsb, int u4)
	{
		if (lsbAndNotMsb)
		{
			bytes[ptr++] = (byte) u4;
			bytes[ptr++] = (byte) (u4 >>> 8);
			bytes[ptr++] = (byte) (u4 >>> 16);
			bytes[ptr++] = (byte) (u4 >>> 24);
		}
		else
		{
			bytes[ptr++] = (byte) (u4 >>> 24);
			bytes[ptr++] = (byte) (u4 >>> 16);
			bytes[ptr++] = (byte) (u4 >>> 8);
			bytes[ptr++] = (byte) u4;
		}
	}

	/**
	 * Decodes relocation entry entryIndex from the section's raw bytes, starting at entryIndex
	 * times the entry size. The referenced symbol is decoded here too, so the relocation section
	 * must already be generated, with symbolTable and its stringSection set.
	 */
	public static RelocationEntry loadRelocationEntry( ElfUnit unit, RelocationSection section, int entryIndex)
	{
		int ptr = entryIndex * section.entrySize();
		boolean lsbAndNotMsb = unit.lsbAndNotMsb;
		byte[] bytes = section.data;
		int r_offset = u4(bytes,ptr,lsbAndNotMsb);
		ptr += 4;
		int r_info = u4(bytes,ptr,lsbAndNotMsb);
		ptr += 4;
		SymbolTableEntry symbol = loadSymbolTableEntry(
				unit, section.symbolTable, RelocationEntry.ELF32_R_SYM(r_info));
		int relocType = RelocationEntry.ELF32_R_TYPE( r_info);
		int addend;
		// REL entries have no addend field, so only RELA reads a third word.
		if (section.withAddend)
		{
			addend = u4(bytes,ptr,lsbAndNotMsb);
			ptr += 4;
		}
		else
		{
			addend = 0xCAFECAFE; // marker for a missing addend
		}
		return new RelocationEntry(r_offset,symbol,relocType,addend);
	}

	/**
	 * Symbol index 0 is the ELF null symbol and yields null. Entries are 16 bytes, e.g. symbol 3
	 * starts at byte 48. Each is laid out as name offset, value, size, info, other and section
	 * index.
	 */
	public static SymbolTableEntry loadSymbolTableEntry( ElfUnit unit, SymbolTableSection section, int symbolIndex)
	{
		if (symbolIndex == 0)
			return null;
		StringSection stringTable = section.stringSection;
		boolean lsbAndNotMsb = unit.lsbAndNotMsb;
		byte[] bytes = section.data;
		int ptr = symbolIndex * 16;
		int nameIndex = u4(bytes,ptr,lsbAndNotMsb);
		ptr += 4;
		byte[] name = stringTable.getName(nameIndex);
		int value = u4(bytes,ptr,lsbAndNotMsb);
		ptr += 4;
		int size = u4(bytes,ptr,lsbAndNotMsb);
		ptr += 4;
		int info = u1(bytes,ptr);
		++ptr;
		int other = u1(bytes,ptr);
		++ptr;
		int sectionIndex = u2(bytes,ptr,lsbAndNotMsb);
		ptr += 2;
		// When unit.section gives null for the index, the entry keeps the raw section index
		// instead of a Section.
		Section targetSection = unit.section(sectionIndex);
		if (targetSection == null)
			return new SymbolTableEntry(name,value,size,info,other,sectionIndex);
		else
			return new SymbolTableEntry(name,value,size,info,other,targetSection);
	}
}
