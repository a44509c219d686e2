package com.brivolor.hierarchy;

import com.brivolor.data.GUIDId;

/**
 * The ids of the icons shown for hierarchy objects.
 */
public final class HierarchyIcon
{
	/**
	 * The icon of the administration reports.
	 */
	public static final GUIDId ID_ADMIN_ICON_REPORT = new GUIDId("5d0f3c2e-8b4a-4e61-9f7d-2a6c1e9b4d38");

	/**
	 * Never instantiated; the class only holds constants.
	 */
	private HierarchyIcon()
	{
	}
}
