package com.fenreren.elflw.nodes;

import com.fenreren.elflw.ElfGenerator;

/** Base class for all the nodes of the ELF object. */
public abstract class ElfLinkerNode {

	/**
	 * Double dispatch: each node calls the generator method that matches its own type.
	 */
	abstract public void generateUsing(ElfGenerator gen);

}
