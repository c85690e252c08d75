/*
 * Names three list layouts and turns a stored setting back into one of them. It accepts either the
 * exact constant name or the constant's position written as a digit string.
 */
package com.alvario.easyview.recyclerview;

public enum ListLayoutType
{
	//==========================================================================
	// ENUM
	//==========================================================================

	VERT,
	HORZ,
	GRID;
	
	//==========================================================================
	// PARSE
	//==========================================================================

	public static ListLayoutType fromName(String name)
	{
		if (name == null)
		{
			return ListLayoutType.VERT;
		}
		
		if (name.isEmpty())
		{
			return ListLayoutType.VERT;
		}
		
		// Name matching is case-sensitive, so "grid" is not matched here; it is not a digit
		// either, so it ends up as VERT.
		for (ListLayoutType type : ListLayoutType.values())
		{
			if (name.equals(type.name()))
			{
				return type;
			}
		}

		switch (name)
		{
		case "0":
			return ListLayoutType.VERT;
		case "1":
			return ListLayoutType.HORZ;
		case "2":
			return ListLayoutType.GRID;
		}

		// Null, empty and unrecognised text all give VERT, so parsing never throws.
		return ListLayoutType.VERT;
	}
}
