/*
 * There is one callback per node type, from the whole ElfRelocatableUnit down to single
 * RelocationEntry and SymbolTableEntry records, so an implementation receives each node already
 * typed. Nothing here fixes the order of visits or returns a value, so an implementation keeps
 * what it produces in its own state.
 */
package com.fenreren.elflw;

import com.fenreren.elflw.nodes.DynamicAllocationSection;
import com.fenreren.elflw.nodes.ElfRelocatableUnit;
import com.fenreren.elflw.nodes.ProgAllocationSection;
import com.fenreren.elflw.nodes.ProgControlSection;
import com.fenreren.elflw.nodes.RelocationEntry;
import com.fenreren.elflw.nodes.RelocationSection;
import com.fenreren.elflw.nodes.StringSection;
import com.fenreren.elflw.nodes.SymbolTableEntry;
import com.fenreren.elflw.nodes.SymbolTableSection;
import com.fenreren.elflw.nodes.TargetSpecificSection;

/**
 * Double dispatch target: each node's generateUsing calls the method of its own type.
 */
public interface ElfGenerator {
	void generateDynamicAllocationSection(DynamicAllocationSection section);

	void generateElfRelocatableUnit(ElfRelocatableUnit unit);

	void generateProgAllocationSection(ProgAllocationSection section);

	void generateProgControlSection(ProgControlSection section);

	void generateRelocationEntry(RelocationEntry entry);

	void generateRelocationSection(RelocationSection section);

	void generateStringSection(StringSection section);

	void generateSymbolTableEntry(SymbolTableEntry entry);

	void generateSymbolTableSection(SymbolTableSection section);

	void generateTargetSpecificSection(TargetSpecificSection section);
}
