/*
 * Holds the e_machine id and relocation type codes for the Soar micro JVM target, read by the Soar
 * loader.
 */
package com.fenreren.elflw.input.soar;

public interface ElfSoarMicroJvmConstants {
	// values of e_machine
	public static final int EM_SOARMICROJVM = 8448;
	
	// Relocation types
	public static final int R_SOAR_None = 0;
	public static final int R_SOAR_SymPlusAddend = 1;
	public static final int R_SOAR_SymFromTypeHeaderAndMaskPlusAddend = 3;
}
