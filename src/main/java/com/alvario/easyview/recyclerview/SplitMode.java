/*
 * Lists the split modes and converts them to and from the integer and the text used for a setting;
 * the integer is simply the constant's ordinal.
 */
package com.alvario.easyview.recyclerview;

public enum SplitMode
{
	//==========================================================================
	// ENUM
	//==========================================================================

	NONE,
	HORZ,
	SPLIT;

	//==========================================================================
	// GET
	//==========================================================================

	public int getValue()
	{
		// Because the value is the ordinal, reordering or inserting constants changes what stored
		// numbers mean.
		return ordinal();
	}
	
	public static SplitMode fromValue(int value)
	{
		for (SplitMode type: SplitMode.values())
		{
			if (value == type.getValue())
			{
				return type;
			}
		}
		// Any number outside 0 to 2, including negatives, gives NONE.
		return SplitMode.NONE;
	}
	
	//==========================================================================
	// PARSE
	//==========================================================================

	public static SplitMode parse(String typeName)
	{
		if (typeName == null)
		{
			return SplitMode.NONE;
		}
		if (typeName.isEmpty())
		{
			return SplitMode.NONE;
		}
		for (SplitMode type: SplitMode.values())
		{
			if (typeName.equals(type.name()))
			{
				return type;
			}
		}
		// Digit strings are accepted as a fallback and match the ordinals, so "1" and "HORZ" both
		// give HORZ; anything else, like null or empty text, gives NONE.
		switch (typeName)
		{
			case "0":
				return SplitMode.NONE;
			case "1":
				return SplitMode.HORZ;
			case "2":
				return SplitMode.SPLIT;
		}
		return SplitMode.NONE;
	}
}
