package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/**
 * Static factories that each build one Perzentil filled with fixed reference tables. Every table
 * maps an x value (here the age in months) to a measured value, one map per percentile: 3, 10, 25,
 * 50, 75, 90 and 97.
 */
public class Normwerte {

	public enum Geschlecht {
		maennlich, weiblich
	}
	
	/**
	 * Unit of the x keys in a table. Both tables built here use monate.
	 */
	public enum TimeScala {
		monate, jahre, groesse, hoehe, ssw
	}

	/**
	 * Which measurement a table describes. The range in the name matches the key range of the
	 * table, e.g. GewichtZuAlter0bis48Monate has keys 0 to 48 months.
	 */
	public enum PerzentilenArt {
		GewichtZuAlter0bis48Monate, 
		GewichtZuAlter0bis18Jahre,
		GroesseZuAlter0bis48Monate,
		GroesseZuAlter0bis18Jahre,
		GewichtZuGroesse45bis110cm,
		GewichtZuHoehe80bis180cm,
		KopfumfangZuAlter0bis48Monate,
		KopfumfangZuAlter1bis18Jahre,
		WachstumZuAlter1bis18Jahre,
		BMI,
		SSL,
		BPD,
		ATD
	}

	/**
	 * Builds the BMI table in kg/m² for ages 0 to 216 months, in 6-month steps. That gives 216 / 6
	 * + 1 = 37 entries per percentile.
	 */
	private static Perzentil getBMIMaennlich()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.BMI, Geschlecht.weiblich, TimeScala.monate);
		
		// Perzentil 3 % 
		// Für das Perzentil 3 gilt das Alter in Monaten :
		// [ Monate ]:	BMI[ kg / qm ]
		HashMap<Double, Double> hash = perzentil.getHashMapForProzentwert(3);
		// Keys are Double literals. A HashMap lookup matches only an equal Double, so 6.0 finds an
		// entry but 7.0 finds none. Iteration order is not sorted by age, so a caller that needs
		// ascending ages must sort the keys itself.
		hash.put(0., 10.20);
		hash.put(6.,14.38);
		hash.put(12.,14.58);
		hash.put(18.,14.31);
		hash.put(24.,14.00);
		hash.put(30.,13.73);
		hash.put(36.,13.55);
		hash.put(42.,13.44);
		hash.put(48.,13.36);
		hash.put(54.,13.30);
		hash.put(60.,13.24);
		hash.put(66.,13.20);
		hash.put(72.,13.18);
		hash.put(78.,13.19);
		hash.put(84.,13.23);
		hash.put(90.,13.29);
		hash.put(96.,13.37);
		hash.put(102.,13.46);
		hash.put(108.,13.56);
		hash.put(114.,13.67);
		hash.put(120.,13.80);
		hash.put(126.,13.94);
		hash.put(132.,14.11);
		hash.put(138.,14.30);
		hash.put(144.,14.50);
		hash.put(150.,14.73);
		hash.put(156.,14.97);
		hash.put(162.,15.23);
		hash.put(168.,15.50);
		hash.put(174.,15.77);
		hash.put(180.,16.04);
		hash.put(186.,16.31);
		hash.put(192.,16.57);
		hash.put(198.,16.83);
		hash.put(204.,17.08);
		hash.put(210.,17.32);
		hash.put(216.,17.56);
		

		// Perzentil 10 % 
		hash = perzentil.getHashMapForProzentwert(10);
		// Within each age, the values must rise with the percentile. At 0 months: 10.20 (3 %) <
		// 11.01 (10 %) < 11.81 (25 %) < 12.68 (50 %) < 13.53 (75 %) < 14.28 (90 %) < 15.01 (97 %).
		// Keep this order when editing a row.
		hash.put(0.,11.01);
		hash.put(6.,15.06);
		hash.put(12.,15.22);
		hash.put(18.,14.92);
		hash.put(24.,14.58);
		hash.put(30.,14.31);
		hash.put(36.,14.13);
		hash.put(42.,14.01);
		hash.put(48.,13.94);
		hash.put(54.,13.88);
		hash.put(60.,13.83);
		hash.put(66.,13.8);
		hash.put(72.,13.79);
		hash.put(78.,13.82);
		hash.put(84.,13.88);
		hash.put(90.,13.96);
		hash.put(96.,14.07);
		hash.put(102.,14.18);
		hash.put(108.,14.31);
		hash.put(114.,14.45);
		hash.put(120.,14.6);
		hash.put(126.,14.78);
		hash.put(132.,14.97);
		hash.put(138.,15.18);
		hash.put(144.,15.41);
		hash.put(150.,15.66);
		hash.put(156.,15.92);
		hash.put(162.,16.19);
		hash.put(168.,16.48);
		hash.put(174.,16.76);
		hash.put(180.,17.05);
		hash.put(186.,17.33);
		hash.put(192.,17.6);
		hash.put(198.,17.87);
		hash.put(204.,18.13);
		hash.put(210.,18.39);
		hash.put(216.,18.63);
		
		// Perzentil 25 % 
		hash = perzentil.getHashMapForProzentwert(25);
		hash.put(0.,11.81);
		hash.put(6.,15.8);
		hash.put(12.,15.93);
		hash.put(18.,15.6);
		hash.put(24.,15.25);
		hash.put(30.,14.97);
		hash.put(36.,14.79);
		hash.put(42.,14.67);
		hash.put(48.,14.6);
		hash.put(54.,14.55);
		hash.put(60.,14.51);
		hash.put(66.,14.5);
		hash.put(72.,14.51);
		hash.put(78.,14.56);
		hash.put(84.,14.64);
		hash.put(90.,14.76);
		hash.put(96.,14.9);
		hash.put(102.,15.05);
		hash.put(108.,15.21);
		hash.put(114.,15.38);
		hash.put(120.,15.57);
		hash.put(126.,15.78);
		hash.put(132.,16.0);
		hash.put(138.,16.24);
		hash.put(144.,16.50);
		hash.put(150.,16.77);
		hash.put(156.,17.06);
		hash.put(162.,17.35);
		hash.put(168.,17.65);
		hash.put(174.,17.96);
		hash.put(180.,18.25);
		hash.put(186.,18.55);
		hash.put(192.,18.83);
		hash.put(198.,19.11);
		hash.put(204.,19.38);
		hash.put(210.,19.64);
		hash.put(216.,19.89);
		
		// Perzentil 50 % 
		hash = perzentil.getHashMapForProzentwert(50);
		hash.put(0.,12.68);
		hash.put(6.,16.7);
		hash.put(12.,16.79);
		hash.put(18.,16.44);
		hash.put(24.,16.08);
		hash.put(30.,15.8);
		hash.put(36.,15.62);
		hash.put(42.,15.51);
		hash.put(48.,15.45);
		hash.put(54.,15.42);
		hash.put(60.,15.40);
		hash.put(66.,15.4);
		hash.put(72.,15.45);
		hash.put(78.,15.53);
		hash.put(84.,15.66);
		hash.put(90.,15.82);
		hash.put(96.,16.01);
		hash.put(102.,16.21);
		hash.put(108.,16.42);
		hash.put(114.,16.65);
		hash.put(120.,16.89);
		hash.put(126.,17.14);
		hash.put(132.,17.41);
		hash.put(138.,17.7);
		hash.put(144.,17.99);
		hash.put(150.,18.3);
		hash.put(156.,18.62);
		hash.put(162.,18.94);
		hash.put(168.,19.26);
		hash.put(174.,19.58);
		hash.put(180.,19.89);
		hash.put(186.,20.19);
		hash.put(192.,20.48);
		hash.put(198.,20.77);
		hash.put(204.,21.04);
		hash.put(210.,21.31);
		hash.put(216.,21.57);
		
		// Perzentil 75 % 
		hash = perzentil.getHashMapForProzentwert(75);
		hash.put(0.,13.53);
		hash.put(6.,17.69);
		hash.put(12.,17.76);
		hash.put(18.,17.4);
		hash.put(24.,17.03);
		hash.put(30.,16.76);
		hash.put(36.,16.59);
		hash.put(42.,16.5);
		hash.put(48.,16.46);
		hash.put(54.,16.45);
		hash.put(60.,16.46);
		hash.put(66.,16.5);
		hash.put(72.,16.59);
		hash.put(78.,16.73);
		hash.put(84.,16.92);
		hash.put(90.,17.14);
		hash.put(96.,17.4);
		hash.put(102.,17.68);
		hash.put(108.,17.97);
		hash.put(114.,18.27);
		hash.put(120.,18.58);
		hash.put(126.,18.91);
		hash.put(132.,19.24);
		hash.put(138.,19.58);
		hash.put(144.,19.93);
		hash.put(150.,20.27);
		hash.put(156.,20.62);
		hash.put(162.,20.97);
		hash.put(168.,21.3);
		hash.put(174.,21.63);
		hash.put(180.,21.95);
		hash.put(186.,22.26);
		hash.put(192.,22.55);
		hash.put(198.,22.83);
		hash.put(204.,23.1);
		hash.put(210.,23.36);
		hash.put(216.,23.61);
		
		// Perzentil 90 % 
		hash = perzentil.getHashMapForProzentwert(90);
		hash.put(0.,14.28);
		hash.put(6.,18.66);
		hash.put(12.,18.73);
		hash.put(18.,18.37);
		hash.put(24.,18.01);
		hash.put(30.,17.76);
		hash.put(36.,17.62);
		hash.put(42.,17.56);
		hash.put(48.,17.54);
		hash.put(54.,17.56);
		hash.put(60.,17.61);
		hash.put(66.,17.71);
		hash.put(72.,17.86);
		hash.put(78.,18.07);
		hash.put(84.,18.34);
		hash.put(90.,18.65);
		hash.put(96.,19.01);
		hash.put(102.,19.38);
		hash.put(108.,19.78);
		hash.put(114.,20.19);
		hash.put(120.,20.6);
		hash.put(126.,21.02);
		hash.put(132.,21.43);
		hash.put(138.,21.84);
		hash.put(144.,22.25);
		hash.put(150.,22.64);
		hash.put(156.,23.01);
		hash.put(162.,23.38);
		hash.put(168.,23.72);
		hash.put(174.,24.05);
		hash.put(180.,24.36);
		hash.put(186.,24.65);
		hash.put(192.,24.92);
		hash.put(198.,25.18);
		hash.put(204.,25.44);
		hash.put(210.,25.68);
		hash.put(216.,25.91);
		
		// Perzentil 97 % 
		hash = perzentil.getHashMapForProzentwert(97);
		hash.put(0.,15.01);
		hash.put(6.,19.72);
		hash.put(12.,19.81);
		hash.put(18.,19.47);
		hash.put(24.,19.14);
		hash.put(30.,18.92);
		hash.put(36.,18.82);
		hash.put(42.,18.8);
		hash.put(48.,18.83);
		hash.put(54.,18.90);
		hash.put(60.,19.02);
		hash.put(66.,19.19);
		hash.put(72.,19.44);
		hash.put(78.,19.76);
		hash.put(84.,20.15);
		hash.put(90.,20.6);
		hash.put(96.,21.11);
		hash.put(102.,21.64);
		hash.put(108.,22.21);
		hash.put(114.,22.78);
		hash.put(120.,23.35);
		hash.put(126.,23.91);
		hash.put(132.,24.45);
		hash.put(138.,24.96);
		hash.put(144.,25.44);
		hash.put(150.,25.88);
		hash.put(156.,26.28);
		hash.put(162.,26.64);
		hash.put(168.,26.97);
		hash.put(174.,27.26);
		hash.put(180.,27.53);
		hash.put(186.,27.77);
		hash.put(192.,27.99);
		hash.put(198.,28.20);
		hash.put(204.,28.40);
		hash.put(210.,28.60);
		hash.put(216.,28.78);
		
		return perzentil;
	}

	/**
	 * Builds the weight table in kg for boys from 0 to 48 months. The age grid is uneven, so each
	 * percentile has 21 entries: 13 monthly points (0 to 12), then 3-month steps (15 to 24), then
	 * 6-month steps (30 to 48). Every percentile must use the same ages, or a lookup at one age
	 * can hit some percentiles and miss others.
	 */
	public static Perzentil getGewichtZuAlter0bis48MonateMaennlich() {
		Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis48Monate, Geschlecht.maennlich, TimeScala.monate);
		
		// Perzentil 3 % 
		// Für das Perzentil 3 gilt das Alter in Monaten :
		// [ Monate ]:	Gewicht[ kg ]
		HashMap<Double, Double> hash = perzentil.getHashMapForProzentwert(3);
		hash.put(0., 2.70);
		hash.put(1., 3.46);
		hash.put(2., 4.22);
		hash.put(3., 4.79);
		hash.put(4., 5.39);
		hash.put(5., 5.90);
		hash.put(6., 6.34);
		hash.put(7., 6.73);
		hash.put(8., 7.07);
		hash.put(9., 7.38);
		hash.put(10., 7.65);
		hash.put(11., 7.91);
		hash.put(12., 8.14);
		// From here the step widens from 1 to 3 months. Ages 13 and 14 have no entry.
		hash.put(15., 8.75);
		hash.put(18., 9.31);
		hash.put(21., 9.85);
		hash.put(24., 10.37);
		// From here the step widens to 6 months, up to the last key 48.
		hash.put(30., 11.35);
		hash.put(36., 12.29);
		hash.put(42., 13.17);
		hash.put(48., 13.96);

		// Perzentil 10 % 
		hash = perzentil.getHashMapForProzentwert(10);
		// Same age keys as the 3 % block, with larger weights. At birth the 10 % value is 2.96 kg
		// against 2.70 kg at 3 %.
		hash.put(0.,2.96);
		hash.put(1.,3.78);
		hash.put(2.,4.59);
		hash.put(3.,5.20);
		hash.put(4.,5.83);
		hash.put(5.,6.37);
		hash.put(6.,6.83);
		hash.put(7.,7.23);
		hash.put(8.,7.58);
		hash.put(9.,7.90);
		hash.put(10.,8.19);
		hash.put(11.,8.45);
		hash.put(12.,8.70);
		hash.put(15.,9.34);
		hash.put(18.,9.92);
		hash.put(21.,10.49);
		hash.put(24.,11.03);
		hash.put(30.,12.07);
		hash.put(36.,13.06);
		hash.put(42.,14.00);
		hash.put(48.,14.84);
		
		// Perzentil 25 % 
		hash = perzentil.getHashMapForProzentwert(25);
		hash.put(0.,3.23);
		hash.put(1.,4.11);
		hash.put(2.,4.98);
		hash.put(3.,5.63);
		hash.put(4.,6.30);
		hash.put(5.,6.87);
		hash.put(6.,7.35);
		hash.put(7.,7.77);
		hash.put(8.,8.14);
		hash.put(9.,8.47);
		hash.put(10.,8.77);
		hash.put(11.,9.05);
		hash.put(12.,9.30);
		hash.put(15.,9.98);
		hash.put(18.,10.59);
		hash.put(21.,11.19);
		hash.put(24.,11.77);
		hash.put(30.,12.87);
		hash.put(36.,13.94);
		hash.put(42.,14.94);
		hash.put(48.,15.85);
		
		// Perzentil 50 % 
		hash = perzentil.getHashMapForProzentwert(50);
		hash.put(0.,3.53);
		hash.put(1.,4.49);
		hash.put(2.,5.43);
		hash.put(3.,6.13);
		hash.put(4.,6.84);
		hash.put(5.,7.45);
		hash.put(6.,7.96);
		hash.put(7.,8.40);
		hash.put(8.,8.79);
		hash.put(9.,9.15);
		hash.put(10.,9.47);
		hash.put(11.,9.76);
		hash.put(12.,10.03);
		hash.put(15.,10.75);
		hash.put(18.,11.41);
		hash.put(21.,12.05);
		hash.put(24.,12.68);
		hash.put(30.,13.87);
		hash.put(36.,15.03);
		hash.put(42.,16.14);
		hash.put(48.,17.15);
		
		// Perzentil 75 % 
		hash = perzentil.getHashMapForProzentwert(75);
		hash.put(0.,3.82);
		hash.put(1.,4.88);
		hash.put(2.,5.90);
		hash.put(3.,6.65);
		hash.put(4.,7.41);
		hash.put(5.,8.06);
		hash.put(6.,8.60);
		hash.put(7.,9.07);
		hash.put(8.,9.49);
		hash.put(9.,9.87);
		hash.put(10.,10.21);
		hash.put(11.,10.53);
		hash.put(12.,10.82);
		hash.put(15.,11.59);
		hash.put(18.,12.30);
		hash.put(21.,13.00);
		hash.put(24.,13.69);
		hash.put(30.,15.00);
		hash.put(36.,16.28);
		hash.put(42.,17.52);
		hash.put(48.,18.66);
		
		// Perzentil 90 % 
		hash = perzentil.getHashMapForProzentwert(90);
		hash.put(0.,4.09);
		hash.put(1.,5.24);
		hash.put(2.,6.33);
		hash.put(3.,7.13);
		hash.put(4.,7.94);
		hash.put(5.,8.63);
		hash.put(6.,9.22);
		hash.put(7.,9.72);
		hash.put(8.,10.17);
		hash.put(9.,10.57);
		hash.put(10.,10.94);
		hash.put(11.,11.27);
		hash.put(12.,11.58);
		hash.put(15.,12.42);
		hash.put(18.,13.19);
		hash.put(21.,13.95);
		hash.put(24.,14.70);
		hash.put(30.,16.14);
		hash.put(36.,17.57);
		hash.put(42.,18.96);
		hash.put(48.,20.26);
		
		// Perzentil 97 % 
		hash = perzentil.getHashMapForProzentwert(97);
		// The 97 % row is the upper bound of the table. At 48 months it reads 22.12 kg, against
		// 13.96 kg at 3 %.
		hash.put(0.,4.35);
		hash.put(1.,5.60);
		hash.put(2.,6.77);
		hash.put(3.,7.62);
		hash.put(4.,8.49);
		hash.put(5.,9.23);
		hash.put(6.,9.85);
		hash.put(7.,10.39);
		hash.put(8.,10.87);
		hash.put(9.,11.30);
		hash.put(10.,11.70);
		hash.put(11.,12.06);
		hash.put(12.,12.40);
		hash.put(15.,13.30);
		hash.put(18.,14.15);
		hash.put(21.,14.98);
		hash.put(24.,15.80);
		hash.put(30.,17.41);
		hash.put(36.,19.02);
		hash.put(42.,20.61);
		hash.put(48.,22.12);
		
		return perzentil;
	}
}
