/*
 * ELF numbers shared by the header classes, the loader and the test builder: e_ident byte indexes
 * and values, the relocatable unit type, section types, reserved section indexes, and symbol
 * bindings and types. As interface fields they are public, static and final, so implementing
 * classes such as Header use them unqualified.
 */
package com.fenreren.elflw;

/**
 * Standard ELF constants used by the loader and the nodes.
 */
public interface ElfConstants {
	// e_ident indexes
	static int EI_CLASS = 4;
	static int EI_DATA = 5;
	static int EI_VERSION = 6;
	static int EI_OSABI = 7;
	static int EI_ABIVERSION = 8;

	// e_ident values
	static int ELFCLASS32 = 1;
	static int ELFCLASS64 = 2;
	static int ELFDATA2LSB = 1;
	static int ELFDATA2MSB = 2;
	static int EV_CURRENT = 1;

	// e_type
	static int ET_REL = 1;

	// sh_type
	static int SHT_PROGBITS = 1;
	static int SHT_SYMTAB = 2;
	static int SHT_STRTAB = 3;
	static int SHT_RELA = 4;
	static int SHT_NOBITS = 8;
	static int SHT_REL = 9;

	// special section indexes
	static int SHN_UNDEF = 0;
	static int SHN_LORESERVE = 0xff00;
	static int SHN_ABS = 0xfff1;
	static int SHN_COMMON = 0xfff2;

	// symbol bindings
	static int STB_LOCAL = 0;
	static int STB_GLOBAL = 1;
	static int STB_WEAK = 2;

	// symbol types
	static int STT_OBJECT = 1;
	static int STT_FUNC = 2;
	static int STT_SECTION = 3;
	static int STT_FILE = 4;
}
