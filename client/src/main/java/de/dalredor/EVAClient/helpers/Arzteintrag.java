/*
 * Mutable holder for one entry made of an int index and four strings, set in the constructor and
 * changeable through plain setters; no value is checked, so any string may be null.
 */
package de.dalredor.EVAClient.helpers;

public class Arzteintrag
	{
	private int		index;
	private String	arztname;
	private String	arztlanr;
	private String	arztfach;
	private String	arztquali;

	public Arzteintrag(final int index, final String arztname, final String arztlanr, final String arztfach, final String arztquali)
		{
		this.index = index;
		this.arztname = arztname;
		this.arztlanr = arztlanr;
		this.arztfach = arztfach;
		this.arztquali = arztquali;
		}

	public int getIndex()
		{
		return index;
		}

	public String getArztname()
		{
		return arztname;
		}

	public String getArztlanr()
		{
		return arztlanr;
		}

	public String getArztfach()
		{
		return arztfach;
		}

	public String getArztquali()
		{
		return arztquali;
		}

	public void setIndex(final int index)
		{
		this.index = index;
		}

	public void setArztname(final String arztname)
		{
		this.arztname = arztname;
		}

	public void setArztlanr(final String arztlanr)
		{
		this.arztlanr = arztlanr;
		}

	public void setArztfach(final String arztfach)
		{
		this.arztfach = arztfach;
		}

	public void setArztquali(final String arztquali)
		{
		this.arztquali = arztquali;
		}

	/**
	 * Joins arztlanr and arztname with a single space, which is what a default list or combo-box
	 * renderer would display; a null field prints as 'null'.
	 */
	@Override
	public String toString()
		{
		return this.arztlanr + " " + this.arztname;
		}
	}
