/*
 * Loads the builder's sample units through ElfLoaderSoar with a native allocator and checks the
 * resulting node graph. It then checks that each malformed header or section field is rejected
 * with an ElfLoaderError whose exact message gives the error code and the values found. Units are
 * little-endian clones of one sample unless a test builds its own, and each test frees its blocks
 * in reclaim.
 */
package com.fenreren.elflw.input.soar;

import static com.fenreren.ElfBuilder.withSectionField;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.ElfBuilder;
import com.fenreren.elflw.ElfConstants;
import com.fenreren.elflw.input.AbstractElfLoader;
import com.fenreren.elflw.input.ElfLoaderError;
import com.fenreren.elflw.nodes.DynamicAllocationSection;
import com.fenreren.elflw.nodes.ElfRelocatableUnit;
import com.fenreren.elflw.nodes.ProgAllocationSection;
import com.fenreren.elflw.nodes.ProgControlSection;
import com.fenreren.elflw.nodes.RelocationEntry;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.StringSection;
import com.fenreren.elflw.nodes.SymbolTableEntry;
import com.fenreren.elflw.nodes.SymbolTableSection;
import com.fenreren.kf.NativeSectionAllocator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ElfLoaderSoarTest implements ElfConstants, ElfSoarMicroJvmConstants {
	static {
		// The native allocator needs this library on java.library.path before the first test runs.
		System.loadLibrary("dynamicloadernatives");
	}

	private static final byte[] FEATURE = ElfBuilder.feature(true, true, "").build();

	private final NativeSectionAllocator allocator = new NativeSectionAllocator();

	@AfterEach
	void reclaim() {
		allocator.reclaim();
	}

	private ElfRelocatableUnit load(byte[] elf) throws IOException {
		// The first four bytes go in as the signature and the stream holds the rest, as a caller
		// that read them to choose a loader would pass them.
		return new ElfLoaderSoar(allocator).load(Arrays.copyOf(elf, 4),
				new ByteArrayInputStream(elf, 4, elf.length - 4));
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void parsesTheUnitInEitherByteOrder(boolean lsb) throws IOException {
		ElfBuilder elf = ElfBuilder.feature(lsb, true, "");
		// Header index 6, a PROGBITS section with flags 0, which the unit holds as sections[5]:
		// sections[i] is header i + 1.
		elf.section(SHT_PROGBITS, 0, 1, 0, 0, 0, new byte[] {1, 2, 3});
		ElfRelocatableUnit unit = load(elf.build());

		assertEquals(lsb, unit.lsbAndNotMsb);
		assertEquals(EM_SOARMICROJVM, unit.targetId);
		ProgAllocationSection text = assertInstanceOf(ProgAllocationSection.class, unit.sections[0]);
		byte[] held = new byte[8];
		text.data.copyTo(0, held, 0, 8);
		assertArrayEquals(ElfBuilder.FEATURE_SIGNATURE, held);
		// Still 0xfffc: load does not apply the type 3 relocation that rewrites this word.
		assertEquals(0xfffc, text.data.readU4(ElfBuilder.FEATURES_HEADER + 8, lsb));
		DynamicAllocationSection bss = assertInstanceOf(DynamicAllocationSection.class, unit.sections[1]);
		assertEquals(16, bss.memSize());
		// The NOBITS section has its size but no block yet.
		assertNull(bss.memoryBlock);
		RelocationSection relocations = assertInstanceOf(RelocationSection.class, unit.sections[2]);
		SymbolTableSection symbols = unit.symbolTableSection;
		assertSame(unit.sections[3], symbols);
		assertSame(text, relocations.targetSection);
		assertSame(symbols, relocations.symbolTable);
		assertSame(assertInstanceOf(StringSection.class, unit.sections[4]), symbols.stringSection);
		assertInstanceOf(ProgControlSection.class, unit.sections[5]);

		// Symbol 5 of the table, counting the null entry as 0.
		SymbolTableEntry features = AbstractElfLoader.loadSymbolTableEntry(unit, symbols, 5);
		assertEquals("_java_features_start", new String(features.name));
		assertEquals(ElfBuilder.FEATURES_HEADER, features.value);
		assertSame(text, features.targetSection);
		assertTrue(features.isGlobal());
		// Relocation 2 is the third entry, the type 3 one with addend 1 against symbol 1.
		RelocationEntry typeThree = AbstractElfLoader.loadRelocationEntry(unit, relocations, 2);
		assertEquals(ElfBuilder.FEATURES_HEADER + 8, typeThree.offset);
		assertEquals(R_SOAR_SymFromTypeHeaderAndMaskPlusAddend, typeThree.info);
		assertEquals(1, typeThree.addend);
		assertEquals("type_entry", new String(typeThree.symbolEntry.name));
		assertTrue(typeThree.symbolEntry.isLocal());
	}

	private void assertParseError(String message, byte[] elf) {
		assertEquals(message, assertThrows(ElfLoaderError.class, () -> load(elf)).getMessage());
	}

	/** The little-endian sample feature, changed. */
	private static byte[] feature(Consumer<byte[]> change) {
		// A clone, so no change leaks into FEATURE and other tests.
		byte[] elf = FEATURE.clone();
		change.accept(elf);
		return elf;
	}

	@Test
	void rejectsMalformedHeaders() {
		assertParseError("ELF ERROR[0](0x7f0x450x4c0x47)", feature(elf -> elf[3] = 'G'));
		assertParseError("ELF ERROR[0](1)", feature(elf -> elf[EI_CLASS] = 3));
		// A valid but 64-bit class gets its own code, unlike the invalid class 3.
		assertParseError("ELF ERROR[2](2)", feature(elf -> elf[EI_CLASS] = (byte) ELFCLASS64));
		assertParseError("ELF ERROR[0](2)", feature(elf -> elf[EI_DATA] = 0));
		assertParseError("ELF ERROR[0](3)", feature(elf -> elf[EI_VERSION] = 0));
		// Bytes 16, 18, 20, 32 and 50 are the low bytes of e_type, e_machine, e_version, e_shoff
		// and e_shstrndx in this little-endian unit.
		assertParseError("ELF ERROR[5](0x2,0x1)", feature(elf -> elf[16] = 2));
		assertParseError("ELF ERROR[4](0x28,0x2100)", feature(elf -> {
			elf[18] = 40;
			elf[19] = 0;
		}));
		assertParseError("ELF ERROR[0](4)", feature(elf -> elf[20] = 0));
		assertParseError("ELF ERROR[2](4)", feature(elf -> elf[32] = 60));
		assertParseError("ELF ERROR[2](1)", feature(elf -> elf[50] = 0));
	}

	@Test
	void rejectsMalformedSections() {
		// Field offsets in a section header: 4 type, 8 flags, 16 offset, 20 size, 28 info, 36
		// entsize.
		assertParseError("ELF ERROR[1](2,0x6ffffff6)", withSectionField(FEATURE, ElfBuilder.BSS, 4, 0x6ffffff6));
		// A NOBITS section with no flags; the message gives its index and type.
		assertParseError("ELF ERROR[1](2,0x8)", withSectionField(FEATURE, ElfBuilder.BSS, 8, 0));
		assertParseError("ELF ERROR[8](131072)", withSectionField(FEATURE, ElfBuilder.TEXT, 20, 0x20000));
		assertParseError("ELF ERROR[2](5)", withSectionField(FEATURE, ElfBuilder.RELOCATIONS, 16, 0));
		// Relocations whose target is the NOBITS .bss.
		assertParseError("ELF ERROR[2](3)", withSectionField(FEATURE, ElfBuilder.RELOCATIONS, 28, ElfBuilder.BSS));
		// RELA entries declared 8 bytes wide instead of 12.
		assertParseError("ELF ERROR[2](9)", withSectionField(FEATURE, ElfBuilder.RELOCATIONS, 36, 8));
		ElfBuilder noSymbols = new ElfBuilder(true);
		noSymbols.section(SHT_PROGBITS, 6, 4, 0, 0, 0, new byte[4]);
		noSymbols.strings();
		assertParseError("ELF ERROR[2](6)", noSymbols.build());
		ElfBuilder twoSymbolTables = ElfBuilder.feature(true, true, "");
		// A second symbol table, added after the strings.
		twoSymbolTables.section(SHT_SYMTAB, 0, 4, ElfBuilder.STRINGS, 1, 16, new byte[16]);
		assertParseError("ELF ERROR[2](7)", twoSymbolTables.build());
	}
}
