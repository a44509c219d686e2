package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * A file of the storage hierarchy. Its bytes may be left out (null) when only its description is
 * carried; the volume id names the volume that holds its contents.
 */
public class HierarchyFile
	extends HierarchyObject
{
	static final long serialVersionUID = 1L;

	/**
	 * null means the bytes are not carried. The array is stored as given, so later changes to it
	 * show here.
	 */
	private byte[] bytes = null;
	private Id volumeId = null;

	public HierarchyFile(Id id, String name)
	{
		super(id, name);
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] value)
	{
		bytes = value;
	}

	public Id getVolumeId()
	{
		return volumeId;
	}

	public void setVolumeId(Id value)
	{
		volumeId = value;
	}
}
