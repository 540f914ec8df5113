/*
 * Error kinds stored in ElfLoaderError.kind and used as indices into ErrorMessages.messages. The
 * InternalWrong_ values are a separate set of detail codes passed to invalidHeader, so their
 * overlap with kind numbers does not matter.
 */
package com.fenreren.elflw.input;

public interface ErrorMessagesConstants {
	static int MaxMessages = 5;
	static int ElfLoaderErrorInvalidHeader = 0;
	static int ElfLoaderErrorUnknownSectionType = 1;
	static int ElfLoaderErrorInconsistentLibrary = 2;
	static int ElfLoaderUnknownRelocationCode = 3;
	static int ElfLoaderErrorUnsupportedArchitecture = 4;
	static int ElfLoaderErrorInvalidHeaderType = 5;
	static int ExpectedASymbolTableSection = 6;
	static int ExpectedOnlyOneSymbolTableSection = 7;
	static int ElfLoaderErrorCannotAllocate = 8;
	static int WrongExpectedEntrySize = 9;
	static int InternalWrong_ident_class = 1;
	static int InternalWrong_ident_data = 2;
	static int InternalWrong_ident_version = 3;
	static int InternalWrong_version = 4;
}
