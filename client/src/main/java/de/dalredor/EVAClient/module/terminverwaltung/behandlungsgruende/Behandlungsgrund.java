/*
 * Plain holder for one reason: its id, description, duration text and optional colours used by the
 * list renderer. The `null` colours mean the renderer falls back to its defaults.
 */
package de.dalredor.EVAClient.module.terminverwaltung.behandlungsgruende;

import java.awt.Color;

public class Behandlungsgrund {

	public String id          = "";
	public String description = "";
	public String duration    = "";
	public Color  hgColor;
	public Color  vgColor;
	public Color  vgColorPR;
	public Color  vgColorBG;
	public Color  vgColorHZV;

	public Behandlungsgrund(String id, String description, String duration, Color hgColor, Color vgColor, Color vgColorPR, Color vgColorBG, Color vgColorHZV) {
		this.id          = id;
		this.duration    = duration;
		this.description = description;
		this.hgColor     = hgColor;
		this.vgColor     = vgColor;
		this.vgColorPR   = vgColorPR;
		this.vgColorBG   = vgColorBG;
		this.vgColorHZV  = vgColorHZV;
	}

	@Override
	public String toString() {
		// The text form is the id in lower case, not the formatted row shown by the renderer.
		return this.id.toLowerCase();
	}

}
