package de.dalredor.EVAClient.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Einstellungen eines Objekts, gespeichert in den Java-Preferences unter
 * /de/dalredor/EVAClient/EVAClient/&lt;Bezeichner&gt; (ein leerer Bezeichner steht für den Knoten selbst).<br>
 * Jede Einstellung ist an eine {@link ByReference} ihres Besitzers gebunden: readConfig füllt sie
 * (ohne gespeicherten Wert mit dem Standardwert, Zahlen auf min/max begrenzt), writeConfig speichert sie.
 */
public abstract class ConfigurableObject implements ConfigurableObjectInterface
{
	private static final String ROOT_NODE = "/de/dalredor/EVAClient/EVAClient";

	private final String identifier;
	private final LinkedHashMap<String, ConfigurableObjectSetting<?>> settings = new LinkedHashMap<>();

	/**
	 * @param identifier Name des Preferences-Knotens (ohne "/")
	 * @throws ConfigurableObjectException wenn der Bezeichner kein gültiger Knotenname ist
	 */
	public ConfigurableObject(final String identifier) throws ConfigurableObjectException
	{
		if (identifier == null || identifier.contains("/") || identifier.length() > Preferences.MAX_NAME_LENGTH)
		{
			throw new ConfigurableObjectException("Ungültiger Konfigurationsbezeichner: " + identifier);
		}
		this.identifier = identifier;
	}

	/**
	 * Meldet eine Einstellung an.
	 */
	public <T> ConfigurableObjectSetting<T> addSetting(final String key, final String label, final ByReference<T> ref,
			final T defaultValue)
	{
		final ConfigurableObjectSetting<T> setting = new ConfigurableObjectSetting<>(key, label, ref, defaultValue, null, null);
		settings.put(key, setting);
		return setting;
	}

	/**
	 * Meldet eine Einstellung an, deren gelesener Wert auf min bis max begrenzt wird.
	 */
	public <T extends Comparable<T>> ConfigurableObjectSetting<T> addSetting(final String key, final String label,
			final ByReference<T> ref, final T defaultValue, final T min, final T max)
	{
		final ConfigurableObjectSetting<T> setting = new ConfigurableObjectSetting<>(key, label, ref, defaultValue, min, max);
		settings.put(key, setting);
		return setting;
	}

	/**
	 * @return die Einstellung oder <code>null</code>, wenn sie nicht angemeldet ist
	 */
	public ConfigurableObjectSetting<?> getSetting(final String key)
	{
		return settings.get(key);
	}

	/**
	 * @return alle angemeldeten Einstellungen in der Reihenfolge ihrer Anmeldung
	 */
	public List<ConfigurableObjectSetting<?>> getSettings()
	{
		return new ArrayList<>(settings.values());
	}

	@Override
	public String getIdentifier()
	{
		return identifier;
	}

	@Override
	public Preferences getPrefs()
	{
		return Preferences.userRoot().node(identifier.isEmpty() ? ROOT_NODE : ROOT_NODE + "/" + identifier);
	}

	@Override
	public void readConfig() throws ConfigurableObjectException
	{
		try
		{
			final Preferences prefs = getPrefs();
			for (final ConfigurableObjectSetting<?> setting : settings.values())
			{
				setting.read(prefs.get(setting.key, null));
			}
		}
		catch (final IllegalStateException | IllegalArgumentException e)
		{
			throw new ConfigurableObjectException("Fehler beim Lesen der Konfiguration " + identifier, e);
		}
	}

	@Override
	public void writeConfig() throws ConfigurableObjectException
	{
		try
		{
			final Preferences prefs = getPrefs();
			for (final ConfigurableObjectSetting<?> setting : settings.values())
			{
				if (setting.ref.value == null)
				{
					prefs.remove(setting.key);
				}
				else
				{
					prefs.put(setting.key, String.valueOf(setting.ref.value));
				}
			}
			prefs.flush();
		}
		catch (final BackingStoreException | IllegalStateException | IllegalArgumentException e)
		{
			throw new ConfigurableObjectException("Fehler beim Schreiben der Konfiguration " + identifier, e);
		}
	}

	@Override
	public void deleteConfig() throws ConfigurableObjectException
	{
		try
		{
			final Preferences prefs = getPrefs();
			prefs.removeNode();
			prefs.flush();
		}
		catch (final BackingStoreException | IllegalStateException e)
		{
			throw new ConfigurableObjectException("Fehler beim Löschen der Konfiguration " + identifier, e);
		}
	}

	/**
	 * Eine Einstellung: Schlüssel, Beschriftung, gebundener Wert, Standardwert und optionale Grenzen.
	 */
	public static class ConfigurableObjectSetting<T>
	{
		private final String key;
		private final String label;
		private final ByReference<T> ref;
		private final T defaultValue;
		private final T min;
		private final T max;
		private int mnemonicKeyCode;
		private boolean hidden;

		ConfigurableObjectSetting(final String key, final String label, final ByReference<T> ref, final T defaultValue,
				final T min, final T max)
		{
			this.key = key;
			this.label = label;
			this.ref = ref;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
		}

		public ByReference<T> getRef()
		{
			return ref;
		}

		public String getKey()
		{
			return key;
		}

		public String getLabel()
		{
			return label;
		}

		public T getMin()
		{
			return min;
		}

		public T getMax()
		{
			return max;
		}

		public int getMnemonicKeyCode()
		{
			return mnemonicKeyCode;
		}

		public void setMnemonicKeyCode(final int mnemonicKeyCode)
		{
			this.mnemonicKeyCode = mnemonicKeyCode;
		}

		public boolean isHidden()
		{
			return hidden;
		}

		public void setHidden(final boolean hidden)
		{
			this.hidden = hidden;
		}

		/**
		 * Übernimmt einen gespeicherten Text im Typ des Standardwerts; ohne oder mit unlesbarem Wert
		 * gilt der Standardwert.
		 */
		void read(final String stored)
		{
			T value = defaultValue;
			if (stored != null)
			{
				try
				{
					value = parse(stored);
				}
				catch (final IllegalArgumentException e)
				{
					value = defaultValue;
				}
			}
			ref.value = limit(value);
		}

		/**
		 * Wandelt einen Text in den Typ des Standardwerts (bzw. des aktuellen Werts) um.
		 */
		@SuppressWarnings("unchecked")
		public T parse(final String text)
		{
			final Object type = defaultValue != null ? defaultValue : ref.value;
			final Object value;
			if (type instanceof Integer)
			{
				value = Integer.valueOf(text.trim());
			}
			else if (type instanceof Long)
			{
				value = Long.valueOf(text.trim());
			}
			else if (type instanceof Double)
			{
				value = Double.valueOf(text.trim());
			}
			else if (type instanceof Float)
			{
				value = Float.valueOf(text.trim());
			}
			else if (type instanceof Boolean)
			{
				value = Boolean.valueOf(text.trim());
			}
			else
			{
				value = text;
			}
			return (T) value;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private T limit(final T value)
		{
			if (value instanceof Comparable)
			{
				if (min != null && ((Comparable) value).compareTo(min) < 0)
				{
					return min;
				}
				if (max != null && ((Comparable) value).compareTo(max) > 0)
				{
					return max;
				}
			}
			return value;
		}
	}
}
