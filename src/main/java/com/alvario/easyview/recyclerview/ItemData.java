/*
 * Wraps a file record as a tree node item. It keeps the record, a display title made from it once,
 * and an integer type that the tree reads through getItemType.
 */
package com.alvario.easyview.recyclerview;

import app.files.FileRecord;
import tree.NodeItem;

public class ItemData implements NodeItem
{
	//==========================================================================
	// VARIABLE
	//==========================================================================
	
	public final String title;
	public final FileRecord source;
	public int value;

	public int position = 0;
	
	//==========================================================================
	// CONST
	//==========================================================================

	public ItemData(FileRecord item, int type)
	{
		// value is both the constructor's type argument and what getItemType reports; it is not
		// final, so changing it later changes the node's reported type.
		this.value = type;
		this.source = item;
		// The title is computed only here, so later changes to source do not show up in it; a null
		// item throws NullPointerException.
		this.title = item.serializeDefault();
	}
	
	//==========================================================================
	// INTERFACE : item_data
	//==========================================================================

	@Override
	public int getItemType()
	{
		return this.value;
	}
}
