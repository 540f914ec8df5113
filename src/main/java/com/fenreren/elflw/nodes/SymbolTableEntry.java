/*
 * Models one ELF symbol with its name bytes, value, size and packed info and other bytes. Binding
 * sits in the high nibble of info, type in the low nibble and visibility in the low two bits of
 * other. Each public constructor sets one of sectionIndex or targetSection; the other is filled
 * with NoMeanSectionIndex or null.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfConstants;
import com.fenreren.elflw.ElfGenerator;

public class SymbolTableEntry extends ElfLinkerNode implements ElfConstants {
	/** Symbol name */
	public byte[] name;
	/** Symbol Value */
	public int value;
	public int size;
	/** Type and binding */
	public int info;
	/** Visibility */
	public int other;
	/** section it belongs, is applicable */
	public int sectionIndex;

	public Section targetSection;

	/**
	 * Binding is shifted down by 4 before masking, so only bits 4-7 of info count.
	 */
	private static final int INFO_BINDING_OFFSET = 4;
	private static final int INFO_BINDING_MASK = 0x0F;

	private static final int INFO_TYPE_OFFSET = 0;
	/**
	 * Type is the low nibble of info; for example, info 0x12 gives type 2 and binding 1.
	 */
	private static final int INFO_TYPE_MASK = 0x0F << INFO_TYPE_OFFSET;

	/**
	 * Marks an entry located by targetSection rather than by a raw ELF section index.
	 */
	public static final int NoMeanSectionIndex = -1;

	public SymbolTableEntry(byte[] name, int value, int size, int info, int other, Section targetSection) {
		this(name, value, size, info, other, NoMeanSectionIndex, targetSection);
	}

	/**
	 * For symbols with only a raw section index; targetSection stays null.
	 */
	public SymbolTableEntry(byte[] name, int value, int size, int info, int other, int sectionIndex) {
		this(name, value, size, info, other, sectionIndex, null);
	}

	private SymbolTableEntry(byte[] name, int value, int size, int info, int other, int sectionIndex, Section targetSection) {
		this.name = name;
		this.value = value;
		this.size = size;
		this.info = info;
		this.other = other;
		this.sectionIndex = sectionIndex;
		this.targetSection = targetSection;
	}

	public int getType() {
		return (this.info & INFO_TYPE_MASK) >>> INFO_TYPE_OFFSET;
	}

	public int getBinding() {
		return (this.info >>> INFO_BINDING_OFFSET) & INFO_BINDING_MASK;
	}

	public int getVisibility() {
		return this.other & 0x3;
	}

	public void setVisibility(int newVisible) {
		// Keeps the upper bits of other and replaces the low two; newVisible is ORed in unmasked,
		// so it must be 0-3.
		this.other = (this.other & (~0x3)) | newVisible;
	}

	public void setSize(int s){
		this.size = s;
	}
	
	public void setType(int newType) {
		// Clears the low nibble and ORs in the new type; info 0x12 with type 1 becomes 0x11.
		this.info = (this.info & (~INFO_TYPE_MASK))
				| (newType << INFO_TYPE_OFFSET);
	}

	private void setBinding(int newBinding) {
		this.info = (this.info & (~(INFO_BINDING_MASK << INFO_BINDING_OFFSET)))
				| (newBinding << INFO_BINDING_OFFSET);
	}

	public void setLocal() {
		this.setBinding(STB_LOCAL);
	}

	public void setWeak() {
		this.setBinding(STB_WEAK);
	}

	public void setGlobal() {
		this.setBinding(STB_GLOBAL);
	}

	public void setTypeSection() {
		this.setType(STT_SECTION);
	}

	public void setTypeFunc() {
		this.setType(STT_FUNC);
	}

	public void setTypeObject() {
		this.setType(STT_OBJECT);
	}

	public void setSectionCommon() {
		this.sectionIndex = SHN_COMMON;
	}

	public boolean isLocal() {
		return this.getBinding() == STB_LOCAL;
	}

	public boolean isWeak() {
		return this.getBinding() == STB_WEAK;
	}

	public boolean isGlobal() {
		return this.getBinding() == STB_GLOBAL;
	}

	public boolean isTypeSection() {
		return this.getType() == STT_SECTION;
	}

	public boolean isTypeFunc() {
		return this.getType() == STT_FUNC;
	}

	public boolean isTypeFile() {
		return this.getType() == STT_FILE;
	}

	public boolean isTypeObject() {
		return this.getType() == STT_OBJECT;
	}

	public boolean isAbsolute() {
		// True only with no attached section and a raw SHN_ABS index; entries built with a target
		// section never count.
		return this.targetSection == null
				&& this.sectionIndex == SHN_ABS;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateSymbolTableEntry(this);
	}

	public boolean equals(SymbolTableEntry other) {
		// Compares the name arrays by reference, so equal bytes held in separate arrays do not
		// match; this overloads rather than overrides Object.equals.
		if (this.name == other.name) {
			return true;
		}
		return false;
	}

	public boolean isUndefined() {
		// Entries built with a target section hold NoMeanSectionIndex here, so they never report
		// as undefined.
		return sectionIndex == SHN_UNDEF;
	}

}
