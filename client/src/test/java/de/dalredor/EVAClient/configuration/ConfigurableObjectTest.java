/*
 * Writes two settings through one SingletonConfigurableObject and reads them through a second one
 * with the same identifier, checking that MaxMemory is kept within 128 to 1024 and falls back to
 * 256 when the stored text is no number. The identifier is random per test instance and is deleted
 * after each test.
 */
package de.dalredor.EVAClient.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigurableObjectTest
{
	private final String identifier = "test-" + UUID.randomUUID();

	/**
	 * Default 256 and bounds 128 and 1024, as the read-back values below show.
	 */
	private SingletonConfigurableObject settings(final ByReference<Integer> memory, final ByReference<Boolean> flag)
			throws ConfigurableObjectException
	{
		final SingletonConfigurableObject settings = new SingletonConfigurableObject(identifier);
		settings.addSetting("MaxMemory", "Speicher", memory, 256, 128, 1024);
		settings.addSetting("Flag", "Schalter", flag, false);
		return settings;
	}

	@AfterEach
	void deleteConfig() throws ConfigurableObjectException
	{
		new SingletonConfigurableObject(identifier).deleteConfig();
	}

	@Test
	void writtenSettingIsReadBackWithinItsBounds() throws ConfigurableObjectException
	{
		final ByReference<Integer> memory = new ByReference<>(0);
		final ByReference<Boolean> flag = new ByReference<>(false);
		final SingletonConfigurableObject written = settings(memory, flag);
		final ConfigurableObject.ConfigurableObjectSetting setting = written.getSetting("MaxMemory");
		// The reference from getSetting is the one passed in as memory, so later changes through
		// memory.value reach writeConfig the same way.
		setting.getRef().value = 512;
		flag.value = true;
		written.writeConfig();

		final ByReference<Integer> readMemory = new ByReference<>(0);
		final ByReference<Boolean> readFlag = new ByReference<>(false);
		final SingletonConfigurableObject read = settings(readMemory, readFlag);
		read.readConfig();
		assertEquals(512, readMemory.value);
		assertEquals(true, readFlag.value);

		memory.value = 4096;
		written.writeConfig();
		read.readConfig();
		// 4096 lies above the maximum and comes back as 1024; below, 16 comes back as 128.
		assertEquals(1024, readMemory.value);

		memory.value = 16;
		written.writeConfig();
		read.readConfig();
		assertEquals(128, readMemory.value);

		// Text that is no number is written straight into the preferences and yields the default
		// 256.
		read.getPrefs().put("MaxMemory", "viel");
		read.readConfig();
		assertEquals(256, readMemory.value);
	}
}
