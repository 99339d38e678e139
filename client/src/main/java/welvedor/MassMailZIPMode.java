package welvedor;

/**
 * Wie die Anhänge eines Massenversands verschickt werden; gespeichert als
 * ^WELVEDOR("job",jobID,"mail","zipMode").
 */
public enum MassMailZIPMode
{
	/** Anhänge einzeln */
	RAW("raw", "Anhänge einzeln"),
	/** Anhänge in einer ZIP-Datei, ohne Passwort */
	ZIP("zip", "Anhänge als ZIP-Datei"),
	/** Anhänge in einer ZIP-Datei, verschlüsselt mit dem Passwort, das EVA je Patient liefert */
	ZIP_ENCRYPTED("encrypted", "Anhänge als verschlüsselte ZIP-Datei");
	
	private final String global;
	private final String label;
	
	private MassMailZIPMode(String global, String label)
	{
		this.global = global;
		this.label = label;
	}
	
	public String toGlobal()
	{
		return global;
	}
	
	/**
	 * Unbekannte oder leere Werte ergeben RAW.
	 */
	public static MassMailZIPMode fromGlobal(String value)
	{
		for(MassMailZIPMode mode : values())
			if(mode.global.equals(value))
				return mode;
		
		return RAW;
	}
	
	@Override
	public String toString()
	{
		return label;
	}
}
