/*
 * Wraps one relocation entry; subclasses read and rewrite its addend inside a target section's
 * bytes in either byte order.
 */
package com.fenreren.elflw.nodes;

public abstract class RelocationNode {

	public RelocationEntry entry;

	public RelocationNode(RelocationEntry entry) {
		this.entry = entry;
	}

	public abstract int getInitialAddend(ProgSection section, boolean lsbAndNotMsb);

	public abstract void setAddend(ProgSection section, boolean lsbAndNotMsb, int newAddend);

	public abstract String toString();


}
