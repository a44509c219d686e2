package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * The type of a folder of the storage hierarchy.
 */
public class HierarchyFolderType
	extends HierarchyObject
{
	static final long serialVersionUID = 1L;

	public HierarchyFolderType(Id id, String name)
	{
		// Adds no state; the class itself marks the object as a folder type.
		super(id, name);
	}
}
