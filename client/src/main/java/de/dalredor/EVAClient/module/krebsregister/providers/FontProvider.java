/*
 * Lazily created singleton that hands out bold Calibri fonts in fixed base sizes, each scaled by
 * the registered client's font size factor. registerEvaClient must run before any getFont method,
 * since each one reads the factor from that client. Each call builds a new Font object.
 */
package de.dalredor.EVAClient.module.krebsregister.providers;

import de.dalredor.EVAClient.EVAClientInterface;

import java.awt.Font;

public class FontProvider {

	private static FontProvider instance = null;
	private EVAClientInterface evaClient;

	/**
	 * Private constructor for singleton
	 */
	private FontProvider() {
	}
	
	public static FontProvider getInstance() {
		if (instance == null) {
			instance = new FontProvider();	
		}
		
		return instance;
	}

	public void registerEvaClient(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
	}
	
	/**
	 * The scaled size is cast to int, which truncates: a factor of 0.9 gives 20 * 0.9 = 18, but
	 * for getFont14 gives 12.6, so 12.
	 */
	public Font getFont20() {
		return new Font("Calibri", Font.BOLD, (int)(20.0f * evaClient.getFontSizeFactor()));
	}
	
	public Font getFont16() {
		return new Font("Calibri", Font.BOLD, (int)(16.0f * evaClient.getFontSizeFactor()));
	}

	public Font getFont14() {
		return new Font("Calibri", Font.BOLD, (int)(14.0f * evaClient.getFontSizeFactor()));
	}
	
	public Font getFont14Italic() {
		return new Font("Calibri", Font.BOLD | Font.ITALIC, (int)(14.0f * evaClient.getFontSizeFactor()));
	}

}
