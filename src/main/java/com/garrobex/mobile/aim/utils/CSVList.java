/*
 * Keeps an ordered, mutable list of strings parsed from a comma-separated string and writes it
 * back in the same form. The constructor splits once, later calls edit the list in place, and
 * toString rejoins the items with commas, which toArray then splits again.
 */
package com.garrobex.mobile.aim.utils;

import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CSVList
{
	private List<String> mCSVList;
	
	public CSVList(String list)
	{
		mCSVList = new ArrayList<String>();
		
		// String.split drops trailing empty items, so "a,b," yields two items, while "" yields one
		// empty item.
		String[] items = list.split(",");
		if (items != null)
		{
			for (int i=0;i<items.length;i++)
			{
				mCSVList.add(items[i]);
			}
		}
	}
	
	public String removeFirst()
	{
		// Returns null rather than throwing when the list is empty.
		return mCSVList.size() > 0 ? mCSVList.remove(0) : null;
	}
	
	public int count()
	{
		return mCSVList.size();
	}
	
	public boolean containsIgnoreCase(String item)
	{
		boolean found = false;
		
		if (!StringUtil.isNullOrEmpty(item))
		{
			Iterator<String> it = mCSVList.iterator();
			while (it.hasNext())
			{
				String tmp = it.next();
				if (tmp.equalsIgnoreCase(item))
				{
					found = true;
					break;
				}
			}
		}
		
		return found;
	}
	
	public boolean contains(String item)
	{
		return (StringUtil.isNullOrEmpty(item)) ? false : mCSVList.contains(item);
	}
	
	public String[] toArray()
	{
		// An item that itself holds a comma comes back as two array entries.
		return toString().split(",");
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		boolean addComma = false;
		Iterator<String> it = mCSVList.iterator();
		
		while (it.hasNext())
		{
			if (addComma)
			{
				builder.append(",");
			}
			else
			{
				addComma = true;
			}
			builder.append(it.next());
		}
		
		return builder.toString();
	}
	
	public void add(String item)
	{
		mCSVList.add(item);
	}
	
	public void addUnique(String item)
	{
		if (!mCSVList.contains(item))
		{
			mCSVList.add(item);
		}
	}
	
	public void addTail(String item)
	{
		// Only an item already present is moved to the end; an absent item is not added.
		int index = mCSVList.indexOf(item);
		if (index >= 0)
		{
			//move to end
			mCSVList.remove(index);
			mCSVList.add(item);
		}
	}
	
	public void remove(String item)
	{
		int index = mCSVList.indexOf(item);
		if (index >= 0)
		{
			mCSVList.remove(index);
		}
	}
}
