package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

public class Normwerte {
	
	public enum Geschlecht 
	{
		maennlich,
		weiblich
	}
	
	/**
	 * ssw is used by the ATD and BPD tables and jahre by the growth tables; the other constants
	 * are not used in this file.
	 */
	public enum TimeScala
	{
		monate,
		jahre,
		groesse,
		hoehe,
		ssw
	}
	
	public enum PerzentilenArt
	{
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
	 * Builds a new Perzentil on every call, and nothing is cached here. Percentiles 3, 10, 25, 50,
	 * 75, 90 and 97 are filled, all on TimeScala.jahre.
	 */
	public static Perzentil getWachstumZuAlter1bis18JahreMaennlich()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.WachstumZuAlter1bis18Jahre, Geschlecht.maennlich, TimeScala.jahre);
		
		// HashMap keeps no key order, so anything that walks these points in sequence has to sort
		// the keys itself.
		HashMap<Double,Double> map;
		
		// Each put below goes into the map fetched last. The braces only open a scope block, so
		// moving a block above its getHashMapForProzentwert call files its values under the wrong
		// percentile.
		map = perzentil.getHashMapForProzentwert(3);					
		{
			// Keys run from 24 to 210 in steps of 6, 32 points. Every percentile of this curve
			// uses the same key set, so the curves line up point by point. A repeated key would
			// silently replace the earlier value, since HashMap.put overwrites.
			map.put(24d,	7.2);
			map.put(30d,	6.55);
			map.put(36d,	6d);
			map.put(42d,	5.5);
			map.put(48d,	5.25);
			map.put(54d,	5.1);
			map.put(60d,	5.05);
			map.put(66d,	5.03);
			map.put(72d,	5.01);
			map.put(78d,	5d);
			map.put(84d,	4.95);
			map.put(90d,	4.84);
			map.put(96d,	4.67);
			map.put(102d,	4.45);
			map.put(108d,	4.25);
			map.put(114d,	4d);
			map.put(120d,	3.77);
			map.put(126d,	3.6);
			map.put(132d,	3.45);
			map.put(138d,	3.34);
			map.put(144d,	3.36);
			map.put(150d,	3.6);
			map.put(156d,	3.95);
			map.put(162d,	4.12);
			map.put(168d,	4.05);
			map.put(174d,	3.5);
			map.put(180d,	2.6);
			map.put(186d,	1.5);
			map.put(192d,	0.5);
			map.put(198d,	0.05);
			// The trailing zeros are real entries, not gaps. The 3rd percentile reaches 0 at 204
			// and 210, while the 50th still has 1.15 and 0.65 there.
			map.put(204d,	0d);
			map.put(210d,	0d);
		}
		
		map = perzentil.getHashMapForProzentwert(10);
		{
			map.put(24d,	8.4);
			map.put(30d,	7.7);
			map.put(36d,	6.92);
			map.put(42d,	6.25);
			map.put(48d,	5.85);
			map.put(54d,	5.6);
			map.put(60d,	5.46);
			map.put(66d,	5.44);
			map.put(72d,	5.47);
			map.put(78d,	5.4);
			map.put(84d,	5.3);
			map.put(90d,	5.2);
			map.put(96d,	5.02);
			map.put(102d,	4.8);
			map.put(108d,	4.55);
			map.put(114d,	4.35);
			map.put(120d,	4.15);
			map.put(126d,	3.95);
			map.put(132d,	3.82);
			map.put(138d,	3.71);
			map.put(144d,	3.75);
			map.put(150d,	4.02);
			map.put(156d,	4.5);
			map.put(162d,	4.8);
			map.put(168d,	4.79);
			map.put(174d,	4.3);
			map.put(180d,	3.35);
			map.put(186d,	2.2);
			map.put(192d,	0.98);
			map.put(198d,	0.35);
			map.put(204d,	0d);
			map.put(210d,	0d);
		}
		
		map = perzentil.getHashMapForProzentwert(25);
		{
			map.put(24d,	9.7);
			map.put(30d,	8.6);
			map.put(36d,	7.65);
			map.put(42d,	7d);
			map.put(48d,	6.5);
			map.put(54d,	6.12);
			map.put(60d,	5.9);
			map.put(66d,	5.78);
			map.put(72d,	5.75);
			map.put(78d,	5.71);
			map.put(84d,	5.65);
			map.put(90d,	5.5);
			map.put(96d,	5.32);
			map.put(102d,	5.05);
			map.put(108d,	4.8);
			map.put(114d,	4.57);
			map.put(120d,	4.4);
			map.put(126d,	4.25);
			map.put(132d,	4.16);
			map.put(138d,	4.14);
			map.put(144d,	4.3);
			map.put(150d,	4.75);
			map.put(156d,	5.55);
			map.put(162d,	6.12);
			map.put(168d,	6.19);
			map.put(174d,	5.75);
			map.put(180d,	4.5);
			map.put(186d,	3.15);
			map.put(192d,	1.9);
			map.put(198d,	0.95);
			map.put(204d,	0.48);
			map.put(210d,	0.2);
		}
		
		map = perzentil.getHashMapForProzentwert(50);
		{
			// At a given key the values rise with the percentile. For example, at key 24 of the
			// male curve they are 7.2, 8.4, 9.7, 10.9, 11.65, 13.0 and 14.5 from the 3rd to the
			// 97th. Edited rows should keep that order.
			map.put(24d, 	10.9);
			map.put(30d, 	9.3);
			map.put(36d, 	8.3);
			map.put(42d, 	7.55);
			map.put(48d, 	7.0);
			map.put(54d, 	6.62);
			map.put(60d, 	6.4);
			map.put(66d, 	6.22);
			map.put(72d, 	6.15);
			map.put(78d, 	6.14);
			map.put(84d, 	6.05);
			map.put(90d, 	5.95);
			map.put(96d, 	5.73);
			map.put(102d, 	5.45);
			map.put(108d, 	5.2);
			map.put(114d, 	4.9);
			map.put(120d, 	4.76);
			map.put(126d, 	4.66);
			map.put(132d, 	4.65);
			map.put(138d, 	4.75);
			map.put(144d, 	5.15);
			map.put(150d, 	5.82);
			map.put(156d, 	6.75);
			map.put(162d, 	7.46);
			map.put(168d, 	7.5);
			map.put(174d, 	7.1);
			map.put(180d, 	6.0);
			map.put(186d, 	4.5);
			map.put(192d, 	3.05);
			map.put(198d, 	1.85);
			map.put(204d, 	1.15);
			map.put(210d, 	0.65);
		}
		map = perzentil.getHashMapForProzentwert(75);
		{
			
			map.put(24d, 	11.65);
			map.put(30d, 	10.3);
			map.put(36d, 	9.1);
			map.put(42d, 	8.25);
			map.put(48d, 	7.63);
			map.put(54d, 	7.16);
			map.put(60d, 	6.88);
			map.put(66d, 	6.68);
			map.put(72d, 	6.63);
			map.put(78d, 	6.6);
			map.put(84d, 	6.51);
			map.put(90d, 	6.39);
			map.put(96d, 	6.18);
			map.put(102d, 	5.96);
			map.put(108d, 	5.65);
			map.put(114d, 	5.35);
			map.put(120d, 	5.22);
			map.put(126d, 	5.15);
			map.put(132d, 	5.2);
			map.put(138d, 	5.45);
			map.put(144d, 	6.25);
			map.put(150d, 	7.3);
			map.put(156d, 	8.2);
			map.put(162d, 	8.8);
			map.put(168d, 	8.91);
			map.put(174d, 	8.51);
			map.put(180d, 	7.6);
			map.put(186d, 	6.0);
			map.put(192d, 	4.4);
			map.put(198d,	2.9);
			map.put(204d,	1.8);
			map.put(210d,	1.1);
			
		}
		
		map = perzentil.getHashMapForProzentwert(90);
		{
			map.put(24d, 	13.0);
			map.put(30d, 	11.2);
			map.put(36d, 	9.96);
			map.put(42d, 	9.0);
			map.put(48d, 	8.25);
			map.put(54d, 	7.63);
			map.put(60d, 	7.35);
			map.put(66d, 	7.19);
			map.put(72d, 	7.14);
			map.put(78d, 	7.05);
			map.put(84d, 	6.91);
			map.put(90d, 	6.75);
			map.put(96d, 	6.53);
			map.put(102d, 	6.3);
			map.put(108d, 	6.0);
			map.put(114d, 	5.74);
			map.put(120d, 	5.6);
			map.put(126d, 	5.61);
			map.put(132d, 	5.84);
			map.put(138d, 	6.4);
			map.put(144d, 	7.45);
			map.put(150d, 	8.4);
			map.put(156d, 	9.29);
			map.put(162d, 	9.69);
			map.put(168d, 	9.72);
			map.put(174d, 	9.45);
			map.put(180d, 	8.7);
			map.put(186d, 	7.49);
			map.put(192d, 	6.05);
			map.put(198d, 	4.5);
			map.put(204d, 	3.0);
			map.put(210d, 	1.8);
		}
		
		map = perzentil.getHashMapForProzentwert(97);
		{
			map.put(24d, 	14.5);
			map.put(30d, 	12.6);
			map.put(36d, 	11.15);
			map.put(42d, 	10.03);
			map.put(48d, 	9.15);
			map.put(54d, 	8.45);
			map.put(60d, 	7.95);
			map.put(66d, 	7.6);
			map.put(72d, 	7.4);
			map.put(78d, 	7.33);
			map.put(84d, 	7.22);
			map.put(90d, 	7.1);
			map.put(96d, 	6.88);
			map.put(102d,	6.63);
			map.put(108d,	6.33);
			map.put(114d,	6.06);
			map.put(120d,	5.91);
			map.put(126d,	5.94);
			map.put(132d,	6.3);
			map.put(138d,	7.3);
			map.put(144d,	8.5);
			map.put(150d,	9.75);
			map.put(156d,	10.38);
			map.put(162d,	10.52);
			map.put(168d,	10.45);
			map.put(174d,	10.05);
			map.put(180d,	9.25);
			map.put(186d,	8.2);
			map.put(192d,	6.9);
			map.put(198d,	5.4);
			map.put(204d,	3.85);
			map.put(210d,	2.4);
		}
		return perzentil;
	}
	
	/**
	 * This has the same layout as the male curve, with seven percentiles and keys from 24 in steps
	 * of 6, but it ends at 204.
	 */
	public static Perzentil getWachstumZuAlter1bis18JahreWeiblich()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.WachstumZuAlter1bis18Jahre, Geschlecht.weiblich, TimeScala.jahre);
		
		HashMap<Double,Double> map;
		
		// The female tables stop at key 204, one point short of the male ones, which end at 210.
		map = perzentil.getHashMapForProzentwert(3);					
		{
			map.put(24d, 	8.0);
			map.put(30d, 	7.1);
			map.put(36d, 	6.35);
			map.put(42d, 	5.75);
			map.put(48d, 	5.34);
			map.put(54d, 	5.1);
			map.put(60d, 	4.99);
			map.put(66d, 	4.97);
			map.put(72d, 	4.98);
			map.put(78d, 	4.9);
			map.put(84d, 	4.77);
			map.put(90d, 	4.6);
			map.put(96d, 	4.38);
			map.put(102d,	4.1);
			map.put(108d,	3.9);
			map.put(114d,	3.72);
			map.put(120d,	3.65);
			map.put(126d,	3.7);
			map.put(132d,	3.8);
			map.put(138d,	3.8);
			map.put(144d,	3.6);
			map.put(150d,	3.1);
			map.put(156d,	2.36);
			map.put(162d,	1.65);
			map.put(168d,	0.9);
			map.put(174d,	0.3);
			// From key 180 on, the 3rd percentile is stored as explicit 0.0 entries rather than
			// left out.
			map.put(180d,	0.0);
			map.put(186d,	0.0);
			map.put(192d,	0.0);
			map.put(198d,	0.0);
			map.put(204d,	0.0);
		}
		
		map = perzentil.getHashMapForProzentwert(10);
		{
			map.put(24d, 	9.0	);
			map.put(30d, 	7.9	);
			map.put(36d, 	7.0	);
			map.put(42d, 	6.3	);
			map.put(48d, 	5.78);
			map.put(54d, 	5.55);
			map.put(60d, 	5.42);
			map.put(66d, 	5.39);
			map.put(72d, 	5.35);
			map.put(78d, 	5.3	);
			map.put(84d, 	5.22);
			map.put(90d, 	5.1	);
			map.put(96d, 	4.9	);
			map.put(102d,	4.6	);
			map.put(108d,	4.3	);
			map.put(114d,	4.12);
			map.put(120d,	4.1	);
			map.put(126d,	4.22);
			map.put(132d,	4.37);
			map.put(138d,	4.41);
			map.put(144d,	4.3	);
			map.put(150d,	3.94);
			map.put(156d,	3.3	);
			map.put(162d,	2.5	);
			map.put(168d,	1.65);
			map.put(174d,	0.8	);
			map.put(180d,	0.35);
			map.put(186d,	0.0	);
			map.put(192d,	0.0	);
			map.put(198d,	0.0	);
			map.put(204d,	0.0	);
		}
		
		map = perzentil.getHashMapForProzentwert(25);
		{
			map.put(24d, 	9.8	);
			map.put(30d, 	8.6	);
			map.put(36d, 	7.7	);
			map.put(42d, 	6.95);
			map.put(48d, 	6.4	);
			map.put(54d, 	6.08);
			map.put(60d, 	5.9	);
			map.put(66d, 	5.81);
			map.put(72d, 	5.79);
			map.put(78d, 	5.71);
			map.put(84d, 	5.59);
			map.put(90d, 	5.42);
			map.put(96d, 	5.25);
			map.put(102d,	5.03);
			map.put(108d,	4.75);
			map.put(114d,	4.6	);
			map.put(120d,	4.58);
			map.put(126d,	4.68);
			map.put(132d,	4.95);
			map.put(138d,	5.22);
			map.put(144d,	5.3	);
			map.put(150d,	5.07);
			map.put(156d,	4.3	);
			map.put(162d,	3.3	);
			map.put(168d,	2.4	);
			map.put(174d,	1.6	);
			map.put(180d,	1.0	);
			map.put(186d,	0.55);
			map.put(192d,	0.3	);
			map.put(198d,	0.0	);
			map.put(204d,	0.0	);
		}
		
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(24d, 	10.9);
			map.put(30d, 	9.6	);
			map.put(36d, 	8.4	);
			map.put(42d, 	7.5	);
			map.put(48d, 	6.9	);
			map.put(54d, 	6.49);
			map.put(60d, 	6.3	);
			map.put(66d, 	6.28);
			map.put(72d, 	6.23);
			map.put(78d, 	6.13);
			map.put(84d, 	6.0	);
			map.put(90d, 	5.8	);
			map.put(96d, 	5.59);
			map.put(102d,	5.33);
			map.put(108d,	5.12);
			map.put(114d,	5.05);
			map.put(120d,	5.12);
			map.put(126d,	5.42);
			map.put(132d,	5.8	);
			map.put(138d,	6.02);
			map.put(144d,	6.05);
			map.put(150d,	5.82);
			map.put(156d,	5.3	);
			map.put(162d,	4.4	);
			map.put(168d,	3.3	);
			map.put(174d,	2.25);
			map.put(180d,	1.5	);
			map.put(186d,	1.0	);
			map.put(192d,	0.65);
			map.put(198d,	0.4	);
			map.put(204d,	0.29);
		}
		
		map = perzentil.getHashMapForProzentwert(75);
		{
			map.put(24d, 	11.8);
			map.put(30d, 	10.3);
			map.put(36d, 	9.1	);
			map.put(42d, 	8.15);
			map.put(48d, 	7.45);
			map.put(54d, 	6.95);
			map.put(60d, 	6.75);
			map.put(66d, 	6.67);
			map.put(72d, 	6.6	);
			map.put(78d, 	6.49);
			map.put(84d, 	6.35);
			map.put(90d, 	6.18);
			map.put(96d, 	6.0	);
			map.put(102d,	5.75);
			map.put(108d,	5.6	);
			map.put(114d,	5.6	);
			map.put(120d,	5.77);
			map.put(126d,	6.15);
			map.put(132d,	6.63);
			map.put(138d,	7.02);
			map.put(144d,	7.1	);
			map.put(150d,	6.92);
			map.put(156d,	6.45);
			map.put(162d,	5.75);
			map.put(168d,	4.8	);
			map.put(174d,	3.6	);
			map.put(180d,	2.5	);
			map.put(186d,	1.65);
			map.put(192d,	1.1	);
			map.put(198d,	0.75);
			map.put(204d,	0.51);
		}
		
		map = perzentil.getHashMapForProzentwert(90);
		{
			map.put(24d, 	12.9);
			map.put(30d, 	11.1);
			map.put(36d, 	9.75);
			map.put(42d, 	8.65);
			map.put(48d, 	7.9	);
			map.put(54d, 	7.32);
			map.put(60d, 	7.13);
			map.put(66d, 	7.0	);
			map.put(72d, 	6.92);
			map.put(78d, 	6.8	);
			map.put(84d, 	6.68);
			map.put(90d, 	6.5	);
			map.put(96d, 	6.3	);
			map.put(102d,	6.1	);
			map.put(108d,	6.02);
			map.put(114d,	6.13);
			map.put(120d,	6.5	);
			map.put(126d,	7.05);
			map.put(132d,	7.53);
			map.put(138d,	7.85);
			map.put(144d,	7.91);
			map.put(150d,	7.75);
			map.put(156d,	7.3	);
			map.put(162d,	6.65);
			map.put(168d,	5.85);
			map.put(174d,	4.9	);
			map.put(180d,	3.7	);
			map.put(186d,	2.6	);
			map.put(192d,	1.7	);
			map.put(198d,	1.13);
			map.put(204d,	0.8	);
		}
		
		map = perzentil.getHashMapForProzentwert(97);
		{
			map.put(24d, 	15.0);
			map.put(30d, 	12.5);
			map.put(36d, 	10.7);
			map.put(42d, 	9.3	);
			map.put(48d, 	8.35);
			map.put(54d, 	7.72);
			map.put(60d, 	7.5	);
			map.put(66d, 	7.4	);
			map.put(72d, 	7.35);
			map.put(78d, 	7.22);
			map.put(84d, 	7.1	);
			map.put(90d, 	6.97);
			map.put(96d, 	6.8	);
			map.put(102d,	6.7	);
			map.put(108d,	6.75);
			map.put(114d,	7.1	);
			map.put(120d,	7.52);
			map.put(126d,	8.0	);
			map.put(132d,	8.4	);
			map.put(138d,	8.67);
			map.put(144d,	8.72);
			map.put(150d,	8.5	);
			map.put(156d,	8.1	);
			map.put(162d,	7.5	);
			map.put(168d,	6.8	);
			map.put(174d,	5.95);
			map.put(180d,	5.0	);
			map.put(186d,	3.9	);
			map.put(192d,	2.9	);
			map.put(198d,	1.9	);
			map.put(204d,	1.15);
		}
		return perzentil;
	}
	
	/**
	 * Only the 5th, 50th and 95th percentiles are filled, unlike the seven of the growth curves.
	 * Keys run from 12 to 42 in steps of 2, 16 points, on TimeScala.ssw. The sex argument is
	 * always weiblich here.
	 */
	public static Perzentil getATD()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.ATD, Geschlecht.weiblich, TimeScala.ssw);
		
		HashMap<Double, Double> map;
		
		map = perzentil.getHashMapForProzentwert(5);
		{
			// The spread at key 12 is 15 at the 5th, 19 at the 50th and 23 at the 95th percentile.
			map.put(12d,  15d);
			map.put(14d,  22d);
			map.put(16d,  27.5d);
			map.put(18d,  34d);
			map.put(20d,  40d);
			map.put(22d,  46.5d);
			map.put(24d,  52d);
			map.put(26d,  59d);
			map.put(28d,  66d);
			map.put(30d,  72.5d);
			map.put(32d,  78.5d);
			map.put(34d,  84.5d);
			map.put(36d,  89.5d);
			map.put(38d,  94d);
			map.put(40d,  97.5d);
			map.put(42d,  102d);
		}
		
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(12d,   19d);
			map.put(14d,  25.5d);
			map.put(16d,  32.5d);
			map.put(18d,  39.5d);
			map.put(20d,  45.5d);
			map.put(22d,  52.5d);
			map.put(24d,  59.5d);
			map.put(26d,   66d);
			map.put(28d,  72.5d);
			map.put(30d,  79.5d);
			map.put(32d,  85.5d);
			map.put(34d,   92d);
			map.put(36d,   97d);
			map.put(38d, 102.5d);
			map.put(40d,  107d);
			map.put(42d, 110.5d);	
		}
		
		map = perzentil.getHashMapForProzentwert(95);
		{
			map.put(12d,   23d);
			map.put(14d,  30d);
			map.put(16d,  37d);
			map.put(18d,  44d);
			map.put(20d,  51.5d);
			map.put(22d,  57.5d);
			map.put(24d,  65d);
			map.put(26d,  72.5d);
			map.put(28d,  79d);
			map.put(30d,  85.5d);
			map.put(32d,   92d);
			map.put(34d,   98d);
			map.put(36d,  105d);
			map.put(38d, 110.5d);
			map.put(40d,  116d);
			map.put(42d, 119.5d);
		}
		return perzentil;
	}
	
	/**
	 * This uses the same key grid, scale and percentiles as getATD, so both curves share their
	 * sampling points.
	 */
	public static Perzentil getBPD()
	{
		Perzentil perzentil = new Perzentil(PerzentilenArt.BPD, Geschlecht.weiblich, TimeScala.ssw);
		
		HashMap<Double, Double> map;
		
		map = perzentil.getHashMapForProzentwert(5);
		{
			map.put(12d,  20d);
			map.put(14d,  25d);
			map.put(16d,  30.5d);
			map.put(18d,  36.5d);
			map.put(20d,  44d);
			map.put(22d,  50d);
			map.put(24d,  56.5d);
			map.put(26d,  62.5d);
			map.put(28d,  68d);
			map.put(30d,  74.5d);
			map.put(32d,  79.5d);
			map.put(34d,  84.5d);
			map.put(36d,  87.5d);
			map.put(38d,  90d);
			map.put(40d,  91.5d);
			map.put(42d,  92d);
		}
		
		map = perzentil.getHashMapForProzentwert(50);
		{
			map.put(12d,  24.5d);
			map.put(14d,  29.5d);
			map.put(16d,   35d);
			map.put(18d,   42d);
			map.put(20d,   48d);
			map.put(22d,   55d);
			map.put(24d,   62d);
			map.put(26d,   68d);
			map.put(28d,  74.5d);
			map.put(30d,   80d);
			map.put(32d,   85d);
			map.put(34d,  89.5d);
			map.put(36d,   94d);
			map.put(38d,   96d);
			map.put(40d,   98d);
			map.put(42d,  98.5d);	
		}
		
		map = perzentil.getHashMapForProzentwert(95);
		{
			map.put(12d,  29d);
			map.put(14d,  34.5d);
			map.put(16d,   40d);
			map.put(18d,   47d);
			map.put(20d,  53.5d);
			map.put(22d,   60d);
			map.put(24d,   66d);
			map.put(26d,   73d);
			map.put(28d,  79.5d);
			map.put(30d,   85d);
			map.put(32d,   90d);
			map.put(34d,   95d);
			map.put(36d,   99d);
			map.put(38d, 102.5d);
			map.put(40d,  104d);
			// The 95th percentile flattens at the end, at 102.5, 104 and 105 over the last three
			// keys, instead of rising at its earlier pace of about 6 to 7 per step.
			map.put(42d,  105d);
		}
		return perzentil;
	}
}
