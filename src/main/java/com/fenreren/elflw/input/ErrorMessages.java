/*
 * Holds message templates indexed by error kind; a backslash and digit mark where each element of
 * an error's parts belongs. ElfLoaderError.getMessages returns this shared array.
 */
package com.fenreren.elflw.input;

public class ErrorMessages
implements ErrorMessagesConstants {

public static String[] messages = new String[ElfLoaderErrorCannotAllocate + 1];
static {
	messages[ElfLoaderErrorInvalidHeader] = "Invalid header.";
	messages[ElfLoaderErrorUnknownSectionType] = "Invalid section type (\\0, type=\\1).";
	messages[ElfLoaderErrorInconsistentLibrary] = "Inconsistent library (code=\\0).";
	messages[ElfLoaderUnknownRelocationCode] = "Unknown relocation code (\\0).";
	messages[ElfLoaderErrorCannotAllocate] = "Cannot allocate memory (\\0 bytes).";
}
}
