package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/**
 * Enums for sex, time scales and percentile kinds, and builders that fill reference percentile
 * tables for weight and height by age.
 */
public class Normwerte {

	public static enum Geschlecht {
		maennlich,
		weiblich		
	}
	
	/**
	 * The constant used for a table names the unit of its keys. The three builders here all use
	 * monate, so their keys are ages in months.
	 */
	public static enum TimeScala {
		monate,
		jahre,
		groesse,
		hoehe,
		ssw
	}
	
	public static enum PerzentilenArt {
		GewichtZuAlter0bis48Monate,			// Weight [kg] / Age in Months [Zeit]
		GewichtZuAlter0bis18Jahre,			// Weight [kg] / Age in Years [Zeit]
		GroesseZuAlter0bis48Monate,			// Height [cm] / Age in Months [Zeit]
		GroesseZuAlter0bis18Jahre,			// Height [cm] / Age in Years [Zeit]
		GewichtZuGroesse45bis110cm,			// Weight [kg] / Height [cm]
		GewichtZuHoehe80bis180cm,			// Weight [kg] / Height [cm]
		KopfumfangZuAlter0bis48Monate,		// Head Circumference [cm] / Age in Months [Zeit]
		KopfumfangZuAlter1bis18Jahre,		// Head Circumference [cm] / Age in Years [Zeit]
		WachstumZuAlter1bis18Jahre,
		BMI,								// BMI [kg / m2] / Year [Zeit]
		SSL,								// Crown Rump Length [cm] / Gestational Age [Schwangerschafts-Woche]
		BPD,								// Biparietal Diameter
		ATD									// Body Diameter
	}
	
	/**
	 * Builds a fresh weight-for-age table for girls, in kg by age in months, with seven curves for
	 * the 3rd, 10th, 25th, 50th, 75th, 90th and 97th percentile. Every call creates a new
	 * Perzentil, so callers never share one mutable table.
	 */
	public static Perzentil getGewichtZuAlter0bis48MonateWeiblich()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.GewichtZuAlter0bis48Monate, Geschlecht.weiblich, TimeScala.monate);
		// The puts only reach the returned Perzentil if this is the map the Perzentil keeps for
		// percentile 3. The value is filled in place and never handed back.
		HashMap<Double, Double> values = perzentil.getHashMapForProzentwert(3);
		// Keys must be written as double literals such as 0. because an int key would not box to
		// Double and would not compile. Lookups must likewise use Double keys.
		values.put(0., 2.59);		values.put(1., 3.25);		values.put(2., 3.92);		values.put(3., 4.44);
		values.put(4., 4.99);		values.put(5., 5.49);		values.put(6., 5.91);		values.put(7.,6.27);
		values.put(8., 6.60);		values.put(9., 6.89);		values.put(10., 7.17);		values.put(11., 7.43);
		// The monthly grid ends at 12 months. Keys then step by 3 up to 24 and by 6 up to 48,
		// giving 21 points per curve. HashMap.get matches exact keys only, so asking for 13.0 or
		// 25.0 returns null rather than a nearby value.
		values.put(12., 7.67);		values.put(15., 8.31);		values.put(18., 8.85);		values.put(21., 9.34);
		values.put(24., 9.82);		values.put(30., 10.78);		values.put(36., 11.72);		values.put(42., 12.56);
		values.put(48., 13.35);		
		
		// Reassigning values moves on to the next curve's map. From here on, a put on values no
		// longer touches the 3rd percentile.
		values = perzentil.getHashMapForProzentwert(10);
		values.put(0., 2.84);		values.put(1., 3.54);		values.put(2., 4.24);		values.put(3., 4.78);
		values.put(4., 5.37);		values.put(5., 5.88);		values.put(6., 6.32);		values.put(7., 6.70);
		values.put(8., 7.04);		values.put(9., 7.34);		values.put(10., 7.63);		values.put(11., 7.90);
		values.put(12., 8.16);		values.put(15., 8.83);		values.put(18., 9.40);		values.put(21., 9.91);
		values.put(24., 10.42);		values.put(30., 11.46);		values.put(36., 12.48);		values.put(42., 13.39);
		values.put(48., 14.25);		

		values = perzentil.getHashMapForProzentwert(25);
		values.put(0., 3.10);		values.put(1., 3.85);		values.put(2., 4.59);		values.put(3., 5.16);
		values.put(4., 5.77);		values.put(5., 6.31);		values.put(6., 6.77);		values.put(7., 7.16);
		values.put(8., 7.51);		values.put(9., 7.84);		values.put(10., 8.14);		values.put(11., 8.43);
		values.put(12., 8.69);		values.put(15., 9.40);		values.put(18., 10.01);		values.put(21., 10.56);
		values.put(24., 11.11);		values.put(30., 12.22);		values.put(36., 13.34);		values.put(42., 14.34);
		values.put(48., 15.28);	
		
		values = perzentil.getHashMapForProzentwert(50);
		// At every age the curves are ordered from lowest to highest percentile. At birth they run
		// 2.59, 2.84, 3.10, 3.39, 3.67, 3.93 and 4.18 kg, so a value edited out of that order
		// breaks the sequence. A key repeated within one curve silently overwrites the earlier
		// value.
		values.put(0., 3.39);		values.put(1., 4.20);		values.put(2., 5.00);		values.put(3., 5.61);
		values.put(4., 6.25);		values.put(5., 6.82);		values.put(6., 7.30);		values.put(7., 7.72);
		values.put(8., 8.09);		values.put(9., 8.43);		values.put(10., 8.75);		values.put(11., 9.06);
		values.put(12., 9.34);		values.put(15., 10.10);		values.put(18., 10.76);		values.put(21., 11.35);
		values.put(24., 11.95);		values.put(30., 13.18);		values.put(36., 14.42);		values.put(42., 15.54);
		values.put(48., 16.60);	
		
		values = perzentil.getHashMapForProzentwert(75);
		values.put(0., 3.67);		values.put(1., 4.57);		values.put(2., 5.43);		values.put(3., 6.09);
		values.put(4., 6.77);		values.put(5., 7.37);		values.put(6., 7.88);		values.put(7., 8.33);
		values.put(8., 8.72);		values.put(9., 9.08);		values.put(10., 9.43);		values.put(11., 9.75);
		values.put(12., 10.06);		values.put(15., 10.88);		values.put(18., 11.59);		values.put(21., 12.25);
		values.put(24., 12.90);		values.put(30., 14.27);		values.put(36., 15.66);		values.put(42., 16.93);
		values.put(48., 18.15);	
		
		values = perzentil.getHashMapForProzentwert(90);
		values.put(0., 3.93);		values.put(1., 4.91);		values.put(2., 5.84);		values.put(3., 6.56);
		values.put(4., 7.28);		values.put(5., 7.91);		values.put(6., 8.45);		values.put(7., 8.92);
		values.put(8., 9.33);		values.put(9., 9.72);		values.put(10., 10.09);		values.put(11., 10.44);
		values.put(12., 10.77);		values.put(15., 11.65);		values.put(18., 12.43);		values.put(21., 13.15);
		values.put(24., 13.87);		values.put(30., 15.38);		values.put(36., 16.94);		values.put(42., 18.39);
		values.put(48., 19.78);	
		
		values = perzentil.getHashMapForProzentwert(97);
		values.put(0., 4.18);		values.put(1., 5.27);		values.put(2., 6.28);		values.put(3., 7.05);
		values.put(4., 7.81);		values.put(5., 8.48);		values.put(6., 9.05);		values.put(7., 9.55);
		values.put(8., 9.99);		values.put(9., 10.40);		values.put(10., 10.80);		values.put(11., 11.17);
		values.put(12., 11.53);		values.put(15., 12.50);		values.put(18., 13.35);		values.put(21., 14.14);
		values.put(24., 14.94);		values.put(30., 16.63);		values.put(36., 18.40);		values.put(42., 20.06);
		values.put(48., 21.69);	
		
		// HashMap keeps no key order, so any code walking these points by age has to sort the keys
		// itself.
		return perzentil;
	}
	
	/**
	 * Builds a fresh length-for-age table for boys, in cm by age in months, with the same seven
	 * percentiles and the same 21 age keys as the girls' weight table.
	 */
	public static Perzentil getGroesseZuAlter0bis48MonateMaennlich()
	{
		// The enum constant, sex and time scale passed here label the table. They must match the
		// data filled below, because nothing checks them against the values.
		Perzentil perzentil = new Perzentil(PerzentilenArt.GroesseZuAlter0bis48Monate, Geschlecht.maennlich, TimeScala.monate);
		HashMap<Double, Double> values = perzentil.getHashMapForProzentwert(3);
		values.put(0., 47.77);		values.put(1., 51.59);		values.put(2., 54.49);		values.put(3., 56.84);
		values.put(4., 59.50);		values.put(5., 61.83);		values.put(6., 63.84);		values.put(7., 65.58);
		values.put(8., 67.10);		values.put(9., 68.46);		values.put(10., 69.70);		values.put(11., 70.86);
		values.put(12., 71.95);		values.put(15., 74.98);		values.put(18., 77.72);		values.put(21., 80.24);
		values.put(24., 82.57);		values.put(30., 86.78);		values.put(36., 90.55);		values.put(42., 93.96);
		values.put(48., 97.12);		
		
		values = perzentil.getHashMapForProzentwert(10);
		values.put(0., 49.17);		values.put(1., 52.99);		values.put(2., 55.90);		values.put(3., 58.26);
		values.put(4., 60.91);		values.put(5., 63.25);		values.put(6., 65.25);		values.put(7., 66.99);
		values.put(8., 68.51);		values.put(9., 69.88);		values.put(10., 71.13);		values.put(11., 72.30);
		values.put(12., 73.41);		values.put(15., 76.50);		values.put(18., 79.33);		values.put(21., 81.93);
		values.put(24., 84.32);		values.put(30., 88.67);		values.put(36., 92.59);		values.put(42., 96.14);
		values.put(48., 99.43);		
		
		values = perzentil.getHashMapForProzentwert(25);
		// Each curve grows with age. At 12 months the boys' table runs from 71.95 cm at the 3rd
		// percentile through 76.63 cm at the median to 81.60 cm at the 97th, a spread of 9.65 cm.
		values.put(0., 50.58);	values.put(1., 54.42);	values.put(2., 57.35);	values.put(3., 59.72);
		values.put(4., 62.38);	values.put(5., 64.71);	values.put(6., 66.71);	values.put(7., 68.45);
		values.put(8., 69.97);	values.put(9., 71.34);	values.put(10., 72.60);	values.put(11., 73.79);
		values.put(12., 74.92);	values.put(15., 78.08);	values.put(18., 80.99);	values.put(21., 83.67);
		values.put(24., 86.14);	values.put(30., 90.64);	values.put(36., 94.72);	values.put(42., 98.41);
		values.put(48., 101.83);
		
		values = perzentil.getHashMapForProzentwert(50);
		values.put(0., 52.09);	values.put(1., 55.99);	values.put(2., 58.97);	values.put(3., 61.39);
		values.put(4., 64.04);	values.put(5., 66.37);	values.put(6., 68.37);	values.put(7., 70.10);
		values.put(8., 71.63);	values.put(9., 73.01);	values.put(10., 74.28);	values.put(11., 75.48);
		values.put(12., 76.63);	values.put(15., 79.88);	values.put(18., 82.88);	values.put(21., 85.66);
		values.put(24., 88.21);	values.put(30., 92.88);	values.put(36., 97.14);	values.put(42., 101.00);
		values.put(48., 104.56);
		
		values = perzentil.getHashMapForProzentwert(75);
		values.put(0., 53.69);	values.put(1., 57.62);	values.put(2., 60.64);	values.put(3., 63.09);
		values.put(4., 65.75);	values.put(5., 68.07);	values.put(6., 70.07);	values.put(7., 71.79);
		values.put(8., 73.32);	values.put(9., 74.70);	values.put(10., 75.99);	values.put(11., 77.20);
		values.put(12., 78.37);	values.put(15., 81.71);	values.put(18., 84.82);	values.put(21., 87.69);
		values.put(24., 90.33);	values.put(30., 95.18);	values.put(36., 99.63);	values.put(42., 103.66);
		values.put(48., 107.38);
		
		values = perzentil.getHashMapForProzentwert(90);
		values.put(0., 55.10);	values.put(1., 59.09);	values.put(2., 62.16);	values.put(3., 64.66);
		values.put(4., 67.31);	values.put(5., 69.63);	values.put(6., 71.62);	values.put(7., 73.35);
		values.put(8., 74.88);	values.put(9., 76.26);	values.put(10., 77.56);	values.put(11., 78.79);
		values.put(12., 79.98);	values.put(15., 83.40);	values.put(18., 86.61);	values.put(21., 89.57);
		values.put(24., 92.29);	values.put(30., 97.30);	values.put(36., 101.93);values.put(42., 106.12);
		values.put(48., 109.98);

		values = perzentil.getHashMapForProzentwert(97);
		values.put(0., 56.41);	values.put(1., 60.51);	values.put(2., 63.67);	values.put(3., 66.24);
		values.put(4., 68.89);	values.put(5., 71.21);	values.put(6., 73.19);	values.put(7., 74.91);
		values.put(8., 76.44);	values.put(9., 77.83);	values.put(10., 79.14);	values.put(11., 80.38);
		values.put(12., 81.60);	values.put(15., 85.10);	values.put(18., 88.40);	values.put(21., 91.46);
		values.put(24., 94.26);	values.put(30., 99.45);	values.put(36., 104.25);values.put(42., 108.61);
		values.put(48., 112.61);
		return perzentil;
	}
	
	
	/**
	 * Builds a fresh length-for-age table for girls, in cm by age in months. It uses the same
	 * percentiles and age keys as the boys' table, so the two can be compared point by point: at
	 * 48 months the median is 103.51 cm here against 104.56 cm for boys.
	 */
	public static Perzentil getGroesseZuAlter0bis48MonateWeiblich()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.GroesseZuAlter0bis48Monate, Geschlecht.weiblich, TimeScala.monate);
		HashMap<Double, Double> values = perzentil.getHashMapForProzentwert(3);
		values.put(0., 47.17);		values.put(1., 50.56);		values.put(2., 53.06);		values.put(3., 55.09);
		values.put(4., 57.56);		values.put(5., 59.79);		values.put(6., 61.74);		values.put(7., 63.45);
		values.put(8., 64.99);		values.put(9., 66.41);		values.put(10., 67.75);		values.put(11., 69.03);
		values.put(12., 70.23);		values.put(15., 73.48);		values.put(18., 76.29);		values.put(21., 78.72);
		values.put(24., 80.93);		values.put(30., 85.08);		values.put(36., 89.06);		values.put(42., 92.69);
		// 96.00 is stored as the double 96.0, so the trailing zero makes no difference.
		values.put(48., 96.00);		
		
		values = perzentil.getHashMapForProzentwert(10);
		values.put(0., 48.49);		values.put(1., 51.95);		values.put(2., 54.52);		values.put(3., 56.59);
		values.put(4., 59.07);		values.put(5., 61.30);		values.put(6., 63.25);		values.put(7., 64.96);
		values.put(8., 66.50);		values.put(9., 67.93);		values.put(10., 69.28);		values.put(11., 70.56);
		values.put(12., 71.78);		values.put(15., 75.10);		values.put(18., 77.98);		values.put(21., 80.49);
		values.put(24., 82.78);		values.put(30., 87.08);		values.put(36., 91.19);		values.put(42., 94.95);
		values.put(48., 98.39);		
		
		values = perzentil.getHashMapForProzentwert(25);
		values.put(0., 49.82);		values.put(1., 53.36);		values.put(2., 55.99);		values.put(3., 58.11);
		values.put(4., 60.60);		values.put(5., 62.83);		values.put(6., 64.78);		values.put(7., 66.49);
		values.put(8., 68.03);		values.put(9., 69.46);		values.put(10., 70.82);		values.put(11., 72.11);
		values.put(12., 73.35);		values.put(15., 76.73);		values.put(18., 79.69);		values.put(21., 82.28);
		values.put(24., 84.65);		values.put(30., 89.10);		values.put(36., 93.35);		values.put(42., 97.24);
		values.put(48., 100.82);	
		
		values = perzentil.getHashMapForProzentwert(50);
		values.put(0., 51.32);		values.put(1., 54.94);		values.put(2., 57.63);		values.put(3., 59.81);
		values.put(4., 62.30);		values.put(5., 64.54);		values.put(6., 66.48);		values.put(7., 68.19);
		values.put(8., 69.73);		values.put(9., 71.16);		values.put(10., 72.53);		values.put(11., 73.84);
		values.put(12., 75.09);		values.put(15., 78.54);		values.put(18., 81.59);		values.put(21., 84.28);
		values.put(24., 86.73);		values.put(30., 91.34);		values.put(36., 95.75);		values.put(42., 99.79);
		values.put(48., 103.51);	
		
		values = perzentil.getHashMapForProzentwert(75);
		values.put(0., 52.85);		values.put(1., 56.53);		values.put(2., 59.27);		values.put(3., 61.50);
		values.put(4., 64.00);		values.put(5., 66.24);		values.put(6., 68.19);		values.put(7., 69.89);
		values.put(8., 71.43);		values.put(9., 72.87);		values.put(10., 74.24);		values.put(11., 75.57);
		values.put(12., 76.84);		values.put(15., 80.36);		values.put(18., 83.49);		values.put(21., 86.27);
		values.put(24., 88.81);		values.put(30., 93.58);		values.put(36., 98.15);		values.put(42., 102.34);
		values.put(48., 106.20);	
		
		values = perzentil.getHashMapForProzentwert(90);
		values.put(0., 54.17);		values.put(1., 57.93);		values.put(2., 60.74);		values.put(3., 63.02);
		values.put(4., 65.53);		values.put(5., 67.77);		values.put(6., 69.72);		values.put(7., 71.42);
		values.put(8., 72.96);		values.put(9., 74.40);		values.put(10., 75.78);		values.put(11., 77.12);
		values.put(12., 78.41);		values.put(15., 81.99);		values.put(18., 85.21);		values.put(21., 88.06);
		values.put(24., 90.69);		values.put(30., 95.60);		values.put(36., 100.31);	values.put(42., 104.64);
		values.put(48., 108.62);
		
		values = perzentil.getHashMapForProzentwert(97);
		values.put(0., 55.48);		values.put(1., 59.32);		values.put(2., 62.19);		values.put(3., 64.53);
		values.put(4., 67.04);		values.put(5., 69.28);		values.put(6., 71.23);		values.put(7., 72.93);
		values.put(8., 74.47);		values.put(9., 75.91);		values.put(10., 77.31);		values.put(11., 78.65);
		values.put(12., 79.95);		values.put(15., 83.60);		values.put(18., 86.90);		values.put(21., 89.83);
		values.put(24., 92.53);		values.put(30., 97.59);		values.put(36., 102.45);	values.put(42., 106.90);
		values.put(48., 111.01);
		return perzentil;
	}
}
