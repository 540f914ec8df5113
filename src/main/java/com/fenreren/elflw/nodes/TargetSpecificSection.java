package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * Provides support for handling target-specific info and code conventions.
 */
public class TargetSpecificSection extends Section {

	public int type;

	public byte[] data;

	/** To store additional info */
	public Object generic;

	public TargetSpecificSection(int align, int type, byte[] data, Object generic) {
		super(align);
		this.type = type;
		this.data = data;
		this.generic = generic;
	}

	@Override
	public void generateUsing(ElfGenerator gen) {
		gen.generateTargetSpecificSection(this);
	}

	@Override
	public int size() {
		// Only data counts toward size; the generic object adds nothing to it.
		return data.length;
	}

}
