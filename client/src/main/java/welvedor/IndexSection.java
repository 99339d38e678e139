package welvedor;

import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

/**
 * Ein Abschnitt der Dokumente, die einer EVA-Mail beigefügt werden (z. B. ein Zertifikat aus INA),
 * mit Anzeigename, Symbol und Farben und seinen Segmenten (Dateien eines Datums).
 */
public class IndexSection
{
	/**
	 * Dateien eines Abschnitts mit Datum und Titel
	 */
	public static class IndexSectionSegment
	{
		private final LinkedList<File> files;
		private final Date date;
		private final String title;
		
		public IndexSectionSegment(LinkedList<File> files, Date date, String title)
		{
			this.files = files;
			this.date = date;
			this.title = title;
		}
		
		public List<File> getFiles()
		{
			return files;
		}
		
		public Date getDate()
		{
			return date;
		}
		
		public String getTitle()
		{
			return title;
		}
	}
	
	private final String name;
	private final String title;
	/** Beschreibung für die Ablage in der Kartei, z. B. "Corona-Impfzertifikat aus INA" */
	private final String description;
	private final LinkedList<IndexSectionSegment> segments;
	private final Icon icon;
	private final Color foreground;
	private final Color background;
	
	public IndexSection(String name, String title, String description, LinkedList<IndexSectionSegment> segments, Icon icon, Color foreground, Color background)
	{
		this.name = name;
		this.title = title;
		this.description = description;
		this.segments = segments;
		this.icon = icon;
		this.foreground = foreground;
		this.background = background;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public List<IndexSectionSegment> getSegments()
	{
		return segments;
	}
	
	public Icon getIcon()
	{
		return icon;
	}
	
	public Color getForeground()
	{
		return foreground;
	}
	
	public Color getBackground()
	{
		return background;
	}
}
