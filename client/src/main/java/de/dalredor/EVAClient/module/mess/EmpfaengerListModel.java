/*
 * List model that shows one row per workplace number in the displayed list. Each row is a JLabel
 * whose text combines the number with its name from the full map, depending on whether workplace
 * numbers are to be shown.
 */
package de.dalredor.EVAClient.module.mess;

import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;

public class EmpfaengerListModel extends AbstractListModel
{

	private final ArrayList<Integer>		angezeigteArbeitsplaetze;
	private final TreeMap<Integer, String>	alleArbeitsplaetze;
	private Boolean							showEIO;

	public EmpfaengerListModel(Boolean showEIO, ArrayList<Integer> angezeigteArbeitsplaetze, TreeMap<Integer, String> alleArbeitsplaetze)
	{
		super();
		// Both collections are kept as passed in, so later changes by the caller appear on the
		// next getSize or getElementAt call.
		this.angezeigteArbeitsplaetze = angezeigteArbeitsplaetze;
		this.alleArbeitsplaetze = alleArbeitsplaetze;
		this.showEIO = showEIO;
	}

	@Override
	public int getSize()
	{
		return angezeigteArbeitsplaetze.size();
	}

	@Override
	public Object getElementAt(int index)
	{
		String elementString = "";
		if (showEIO == true)
		{
			elementString = angezeigteArbeitsplaetze.get(index) + " "
					+ (this.alleArbeitsplaetze.containsKey(angezeigteArbeitsplaetze.get(index)) ? this.alleArbeitsplaetze.get(angezeigteArbeitsplaetze.get(index)) : "");
		}
		else
		{
			// When numbers are hidden, the number still appears if no name or only a blank name is
			// known, so a row is never empty. For example, workplace 7 without a name is shown as
			// 7 followed by a space.
			if (!this.alleArbeitsplaetze.containsKey(angezeigteArbeitsplaetze.get(index))
					|| this.alleArbeitsplaetze.get(angezeigteArbeitsplaetze.get(index)).trim().isEmpty() == true)
			{
				elementString += angezeigteArbeitsplaetze.get(index) + " ";
			}
			if (this.alleArbeitsplaetze.containsKey(angezeigteArbeitsplaetze.get(index)))
			{
				elementString += this.alleArbeitsplaetze.get(angezeigteArbeitsplaetze.get(index));
			}
		}
		JLabel label = new JLabel(elementString);

		return label;
	}

	public void setShowEIO(Boolean showEIO)
	{
		this.showEIO = showEIO;
		// Listeners are notified so every row is rebuilt with the new setting.
		this.fireContentsChanged(this, 0, this.angezeigteArbeitsplaetze.size());
	}

}
