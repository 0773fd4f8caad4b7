package com.dorrinix.form;

import java.util.Comparator;

/**
 * Orders Integer indices by the names they point to in items, ignoring case. Descending swaps the
 * operands. Nulls and non-Integers compare as equal.
 */
final class IndexNameComparator
	implements Comparator
{
	String [] items;
	boolean ascending = true;
	
	/**
	 * Creates new comparator
	 * 
	 * @param items
	 * @param ascending
	 */
	public IndexNameComparator(String [] items, boolean ascending)
	{
		this.items = items;
		this.ascending = ascending;
	}// IndexNameComparator(String [] items, boolean ascending)
	
	/**
	 * @see Comparator#compare(Object,Object)
	 */
	public final int compare(Object o1, Object o2)
	{
		if (o1 == null) {
			return 0;
		}
		
		if (o2 == null) {
			return 0;
		}

		if (!(o1 instanceof Integer)) {
			return 0;
		}

		if (!(o2 instanceof Integer)) {
			return 0;
		}

		Integer i1 = (Integer) o1;
		Integer i2 = (Integer) o2;
		
		String s1 = items[i1.intValue()];
		String s2 = items[i2.intValue()];
		
		if (ascending) {
			return s1.compareToIgnoreCase(s2);
		}
		else {
			return s2.compareToIgnoreCase(s1);
		}
		
	}// public final int compare(Object o1,Object o2)
	
}
