package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * A folder of the storage hierarchy.
 */
public class HierarchyFolder
	extends HierarchyObject
{
	static final long serialVersionUID = 1L;

	public HierarchyFolder(Id id, String name)
	{
		// Adds no state; the class itself marks the object as a folder.
		super(id, name);
	}
}
