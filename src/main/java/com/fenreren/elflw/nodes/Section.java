/*
 * Holds a section's alignment; each subclass supplies its byte size and dispatches itself to the
 * generator.
 */
package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/**
 * Base class for all Section objects.
 *
 */
public abstract class Section extends ElfLinkerNode {
	public int alignment;

	public Section(int align) {
		this.alignment = align;
	}

	public abstract void generateUsing(ElfGenerator gen);

	public abstract int size();
}
