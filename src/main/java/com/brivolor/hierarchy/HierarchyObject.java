package com.brivolor.hierarchy;

import java.io.Serializable;

import com.brivolor.data.Id;

/**
 * An object of the storage hierarchy (a folder, a folder type, a file, a report), known by its id
 * and shown by its name and icon.
 */
public class HierarchyObject
	implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * id and name are set once by the constructor; only the icon can change.
	 */
	private Id id = null;
	private String name = null;
	/**
	 * null until setIconId is called.
	 */
	private Id iconId = null;

	public HierarchyObject(Id id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public Id getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Sets the id of the icon shown for the object, one of the HierarchyIcon ids.
	 */
	public void setIconId(Id value)
	{
		iconId = value;
	}
}
