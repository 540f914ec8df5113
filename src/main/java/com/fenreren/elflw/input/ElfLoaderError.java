/*
 * Unchecked error whose builder methods each set kind and parts and return this, so callers can
 * write throw new ElfLoaderError().someCase(...) in one expression. kind is one of the
 * ErrorMessagesConstants kinds. parts holds the arguments as text, which getMessage joins into a
 * short coded message.
 */
package com.fenreren.elflw.input;

public class ElfLoaderError extends RuntimeException
implements ErrorMessagesConstants
{
	public int kind;
	/**
	 * Hex values carry the 0x prefix added by toHexString; decimal values are plain.
	 */
	public char[][] parts;

	public ElfLoaderError inconsistentLibrary( int errorCode)
	{
		kind = ElfLoaderErrorInconsistentLibrary;
		parts = new char[][]{String.valueOf(errorCode).toCharArray()};
		return this;
	}

	public ElfLoaderError cannotAllocate( int size)
	{
		kind = ElfLoaderErrorCannotAllocate;
		parts = new char[][]{String.valueOf(size).toCharArray()};
		return this;
	}

	public String[] getMessages()
	{
		return ErrorMessages.messages;
	}

	public ElfLoaderError invalidHeaderType( int type, int expectedType)
	{
		kind = ElfLoaderErrorInvalidHeaderType;
		parts = new char[][] {toHexString(type).toCharArray(),toHexString(expectedType).toCharArray()};
		return this;
	}

	public ElfLoaderError invalidHeader( int internalCode)
	{
		kind = ElfLoaderErrorInvalidHeader;
		parts = new char[][] {Integer.toString(internalCode).toCharArray()};
		return this;
	}

	public ElfLoaderError unknownSectionType( int sectionIndex, int type)
	{
		kind = ElfLoaderErrorUnknownSectionType;
		parts = new char[][] {Integer.toString(sectionIndex).toCharArray(),
							  toHexString(type).toCharArray()};
		return this;
	}

	public ElfLoaderError unknownRelocationCode( int code)
	{
		kind = ElfLoaderUnknownRelocationCode;
		parts = new char[][] {toHexString(code).toCharArray()};
		return this;
	}

	public String outputName()
	{
		return "ELF LOADER ERROR";
	}

	public ElfLoaderError unsupportedArchitecture( int machine, int expectedMachine)
	{
		kind = ElfLoaderErrorUnsupportedArchitecture;
		parts = new char[][] {toHexString(machine).toCharArray(),
							  toHexString(expectedMachine).toCharArray()};
		return this;
	}

	/**
	 * Each of the first four bytes is written as 0x-prefixed hex with no separator, e.g. bytes 1,
	 * 2, 3, 4 give 0x10x20x30x4.
	 */
	public ElfLoaderError invalidELFSignature( byte[] elfSignature)
	{
		kind = ElfLoaderErrorInvalidHeader;
		parts = new char[][] {(toHexString(elfSignature[0]&0xff)
							  +toHexString(elfSignature[1]&0xff)
							  +toHexString(elfSignature[2]&0xff)
							  +toHexString(elfSignature[3]&0xff)).toCharArray()};
		return this;
	}

	private String toHexString( int i)
	{
		return "0x"+Integer.toHexString(i);
	}

	/**
	 * Example: inconsistentLibrary(5) gives ELF ERROR[2](5); when parts is null, only ELF
	 * ERROR[kind] is produced.
	 */
	public String getMessage()
	{
		StringBuffer sb = new StringBuffer("ELF ERROR[");
		sb.append(kind);
		sb.append("]");
		if (parts != null)
		{
			sb.append('(');
			int nbParts = parts.length;
			for( int i = -1; ++i < nbParts;)
			{
				if (i > 0)
					sb.append(',');
				sb.append(parts[i]);
			}
			sb.append(')');
		}
		return sb.toString();
	}
}
