package com.brivolor.hierarchy;

import java.io.Serializable;

/**
 * An action on the storage hierarchy that events are run for.
 */
public class HierarchyActionEvent
	implements Serializable
{
	/**
	 * Changing this makes earlier serialized events unreadable.
	 */
	static final long serialVersionUID = 1L;

	public HierarchyActionEvent()
	{
	}
}
