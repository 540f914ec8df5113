/*
 * Detail codes passed to inconsistentLibrary and shown as that error's single part.
 */
package com.fenreren.elflw.input;

public interface InconsistentLibraryErrorConstants {
	static int NoStringTableForHeaderButMoreThanOneSection = 1;
	static int ELF64CLASS = 2;
	static int NotAProgBitsSection = 3;
	static int ExpectedSectionsHeadersRightAfterUnitHeader = 4;
	static int NegativePadding = 5;
}
