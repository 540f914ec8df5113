/*
 * Writes ELF32 relocatable units for the tests. section() records headers and bytes in index
 * order, and symbol() fills a caller's buffer with 16-byte symbols while appending their names to
 * one string buffer. strings() makes that buffer the string table and e_shstrndx, and build() lays
 * everything out. strings() must follow the last symbol() and come before build(); otherwise names
 * are missing or e_shstrndx stays 0.
 */
package com.fenreren;

import com.fenreren.elflw.ElfConstants;
import com.fenreren.elflw.input.AbstractElfLoader;
import com.fenreren.elflw.input.soar.ElfSoarMicroJvmConstants;

import kernel.StandInKernel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds ELF32 relocatable units for the SOAR machine as AbstractElfLoader reads them: section
 * headers right after the 52-byte header, section bytes in index order. Its main writes the
 * sample feature.
 */
public final class ElfBuilder implements ElfConstants {
	public static final byte[] FEATURE_SIGNATURE = "FEATURE1".getBytes(StandardCharsets.US_ASCII);
	/** Indexes of the sample feature's sections. */
	public static final int TEXT = 1, BSS = 2, RELOCATIONS = 3, SYMBOLS = 4, STRINGS = 5;
	/** Offset of the features header in the sample feature's .text. */
	public static final int FEATURES_HEADER = 32;

	private final ByteOrder order;
	private final List<int[]> headers = new ArrayList<>();
	private final List<byte[]> contents = new ArrayList<>();
	/**
	 * Holds the symbol names, and through name offset 0 serves every section too; a name's offset
	 * is the buffer length at the moment symbol() is called.
	 */
	private final ByteArrayOutputStream strings = new ByteArrayOutputStream();
	private int stringsIndex;

	public ElfBuilder(boolean lsb) {
		order = lsb ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		// A leading zero byte, so offset 0 ends at once and the first symbol name gets offset 1.
		strings.write(0);
	}

	public ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(order);
	}

	/** Adds a section and returns its index; a NOBITS section takes its size from data. */
	public int section(int type, int flags, int align, int link, int info, int entsize, byte[] data) {
		// The size is kept even for NOBITS, so the sample .bss gets sh_size 16 while adding no
		// file bytes.
		headers.add(new int[] {type, flags, align, link, info, entsize, data.length});
		contents.add(type == SHT_NOBITS ? new byte[0] : data);
		// Index 0 is the null header that build writes as zeros, so the first section added gets
		// index 1.
		return headers.size();
	}

	/** Adds the string table of the symbol names given so far; it names the sections too. */
	public int strings() {
		return stringsIndex = section(SHT_STRTAB, 0, 1, 0, 0, 0, strings.toByteArray());
	}

	public void symbol(ByteBuffer symbols, String name, int value, int size, int info, int sectionIndex) {
		symbols.putInt(strings.size()).putInt(value).putInt(size).put((byte) info).put((byte) 0)
				.putShort((short) sectionIndex);
		strings.writeBytes((name + '\0').getBytes(StandardCharsets.US_ASCII));
	}

	public byte[] build() {
		// Section data starts after the 52-byte header and one 40-byte header per section plus the
		// null one; for the sample's five sections that is 52 + 40 * 6 = 292.
		int offset = 52 + 40 * (headers.size() + 1);
		ByteBuffer elf = buffer(offset + contents.stream().mapToInt(data -> data.length).sum());
		// Magic, ELFCLASS32, the data encoding and EV_CURRENT; the other e_ident bytes stay zero
		// because allocate zero-fills the buffer.
		elf.put(new byte[] {0x7f, 'E', 'L', 'F', 1, (byte) (order == ByteOrder.LITTLE_ENDIAN ? 1 : 2), 1});
		elf.position(16);
		elf.putShort((short) ET_REL).putShort((short) ElfSoarMicroJvmConstants.EM_SOARMICROJVM).putInt(1)
				.putInt(0).putInt(0).putInt(52).putInt(0).putShort((short) 52).putShort((short) 0)
				.putShort((short) 0).putShort((short) 40).putShort((short) (headers.size() + 1))
				.putShort((short) stringsIndex);
		elf.position(elf.position() + 40);
		for (int i = 0; i < headers.size(); i++) {
			int[] h = headers.get(i);
			elf.putInt(0).putInt(h[0]).putInt(h[1]).putInt(0).putInt(offset).putInt(h[6]).putInt(h[3])
					.putInt(h[4]).putInt(h[2]).putInt(h[5]);
			// A NOBITS section adds no bytes, so the section after it shares its sh_offset.
			offset += contents.get(i).length;
		}
		contents.forEach(elf::put);
		return elf.array();
	}

	/**
	 * The sample feature before build: a .text with the features and kernel signatures, the types
	 * header and the features header, a .bss with feature_data, relocations of the features
	 * header (types 0, 1 and, with addends, 3), the symbol table and the string table.
	 */
	public static ElfBuilder feature(boolean lsb, boolean withAddend, String prefix) {
		ElfBuilder elf = new ElfBuilder(lsb);
		// 48 bytes: feature signature at 0, kernel signature at 8, types header at 16 with
		// type_entry at 20, and features header at 32.
		ByteBuffer text = elf.buffer(48).put(FEATURE_SIGNATURE).put(StandInKernel.SIGNATURE);
		text.position(FEATURES_HEADER);
		// Word 1 holds the REL addend 8 in the file itself; with RELA it is 0 and the entry
		// carries the 8.
		text.putInt(0x11111111).putInt(withAddend ? 0 : 8).putInt(0xfffc).putInt(0x600df00d);
		elf.section(SHT_PROGBITS, 6, 4, 0, 0, 0, text.array());
		elf.section(SHT_NOBITS, 3, 4, 0, 0, 0, new byte[16]);
		ByteBuffer relocations = elf.buffer(withAddend ? 36 : 16);
		relocations.putInt(FEATURES_HEADER).putInt(0);
		if (withAddend)
			relocations.putInt(0);
		// r_info is symbol << 8 | type: symbol 6 is feature_data, type 1.
		relocations.putInt(FEATURES_HEADER + 4).putInt(6 << 8 | 1);
		if (withAddend)
			relocations.putInt(8).putInt(FEATURES_HEADER + 8).putInt(1 << 8 | 3).putInt(1);
		elf.section(withAddend ? SHT_RELA : SHT_REL, 0, 4, SYMBOLS, TEXT, withAddend ? 12 : 8,
				relocations.array());
		ByteBuffer symbols = elf.buffer(7 * 16);
		symbols.position(16);
		elf.symbol(symbols, "type_entry", 20, 4, STB_LOCAL << 4 | STT_OBJECT, TEXT);
		elf.symbol(symbols, prefix + "_java_signature_start", 0, 8, STB_GLOBAL << 4 | STT_OBJECT, TEXT);
		elf.symbol(symbols, prefix + "_java_kernel_signature_start", 8, 8, STB_GLOBAL << 4 | STT_OBJECT, TEXT);
		elf.symbol(symbols, prefix + "_java_header_types_start", 16, 16, STB_GLOBAL << 4 | STT_OBJECT, TEXT);
		elf.symbol(symbols, prefix + "_java_features_start", FEATURES_HEADER, 16, STB_GLOBAL << 4 | STT_OBJECT, TEXT);
		elf.symbol(symbols, "feature_data", 0, 16, STB_GLOBAL << 4 | STT_OBJECT, BSS);
		// sh_info 2 is the index of the first non-local symbol, since only type_entry is local.
		elf.section(SHT_SYMTAB, 0, 4, STRINGS, 2, 16, symbols.array());
		elf.strings();
		return elf;
	}

	/** A copy of a little-endian unit with a field of a section header set. */
	public static byte[] withSectionField(byte[] elf, int section, int field, int value) {
		byte[] changed = elf.clone();
		// Section header i starts at 52 + 40 * i; field is a byte offset within it, for example 16
		// for sh_offset or 20 for sh_size.
		AbstractElfLoader.writeU4(changed, 52 + 40 * section + field, true, value);
		return changed;
	}

	/** A copy of a little-endian unit with a word set in the data of a section. */
	public static byte[] withSectionWord(byte[] elf, int section, int offset, int word) {
		byte[] changed = elf.clone();
		AbstractElfLoader.writeU4(changed, AbstractElfLoader.u4(elf, 52 + 40 * section + 16, true) + offset, true, word);
		return changed;
	}

	/** Writes the sample feature (little-endian, with addends) to the file given. */
	public static void main(String... args) throws Exception {
		Files.write(Path.of(args[0]), feature(true, true, "").build());
	}
}
