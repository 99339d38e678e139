package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/**
 * Holds reference tables for growth percentiles. Each table is assembled in code as a Perzentil,
 * with one map of x-axis value to measured value per percentile.
 */
public class Normwerte {
	/**
	 * The sex is stored with each Perzentil. This table is built only for maennlich.
	 */
	public enum Geschlecht {
		maennlich,
		weiblich
	}

	/**
	 * Names the unit of the x-axis a Perzentil is keyed by. groesse and hoehe are separate values,
	 * matching the separate ranges in GewichtZuGroesse45bis110cm and GewichtZuHoehe80bis180cm.
	 */
	public enum TimeScala {
		monate,
		jahre,
		groesse,
		hoehe,
		ssw
	}

	/**
	 * Each constant names one table, and most carry their valid x-axis range in the name. Code
	 * that looks up a key outside that range finds nothing, because the tables hold only the
	 * listed range.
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
		ATD,
	}

	/*
	 * Weight percentiles by height for boys between 45 and 110 cm.
	 */
	public static Perzentil getGewichtZuGroesse45bis110cmMaennlich () {
		// The x-axis here is height, not age, so the scale is TimeScala.groesse and the range
		// comes from the PerzentilenArt name. A new Perzentil is built on every call, so all 66
		// entries of each of the seven percentiles are inserted again each time.
		Perzentil perzentil = new Perzentil(Normwerte.PerzentilenArt.GewichtZuGroesse45bis110cm, Geschlecht.maennlich, TimeScala.groesse);
		// Keys are boxed Double values, so a lookup only matches an exact key such as 80.0. A
		// height like 80.5 cm, or any height below 45 or above 110, has no entry in these maps.
		HashMap<Double, Double> hashMap;

		// 3rd percentile
		hashMap = perzentil.getHashMapForProzentwert(3);
		// Every percentile below is keyed by whole centimetres from 45 to 110, which is 66 keys
		// per map. Keep the key sets identical across percentiles, so that a height found in one
		// map is found in all of them.
		hashMap.put(45D, 2.064);
		hashMap.put(46D, 2.207);
		hashMap.put(47D, 2.352);
		hashMap.put(48D, 2.501);
		hashMap.put(49D, 2.659);
		hashMap.put(50D, 2.829);
		hashMap.put(51D, 3.010);
		hashMap.put(52D, 3.205);
		hashMap.put(53D, 3.416);
		hashMap.put(54D, 3.645);
		hashMap.put(55D, 3.885);
		hashMap.put(56D, 4.135);
		hashMap.put(57D, 4.389);
		hashMap.put(58D, 4.643);
		hashMap.put(59D, 4.896);
		hashMap.put(60D, 5.142);
		hashMap.put(61D, 5.379);
		hashMap.put(62D, 5.607);
		hashMap.put(63D, 5.828);
		hashMap.put(64D, 6.042);
		hashMap.put(65D, 6.251);
		hashMap.put(66D, 6.455);
		hashMap.put(67D, 6.657);
		hashMap.put(68D, 6.855);
		hashMap.put(69D, 7.050);
		hashMap.put(70D, 7.244);
		hashMap.put(71D, 7.437);
		hashMap.put(72D, 7.625);
		hashMap.put(73D, 7.810);
		hashMap.put(74D, 7.989);
		hashMap.put(75D, 8.164);
		hashMap.put(76D, 8.334);
		hashMap.put(77D, 8.499);
		hashMap.put(78D, 8.658);
		hashMap.put(79D, 8.815);
		hashMap.put(80D, 8.973);
		hashMap.put(81D, 9.137);
		hashMap.put(82D, 9.309);
		hashMap.put(83D, 9.494);
		hashMap.put(84D, 9.692);
		hashMap.put(85D, 9.900);
		hashMap.put(86D, 10.117);
		hashMap.put(87D, 10.336);
		hashMap.put(88D, 10.554);
		hashMap.put(89D, 10.768);
		hashMap.put(90D, 10.978);
		hashMap.put(91D, 11.184);
		hashMap.put(92D, 11.387);
		hashMap.put(93D, 11.588);
		hashMap.put(94D, 11.788);
		hashMap.put(95D, 11.988);
		hashMap.put(96D, 12.191);
		hashMap.put(97D, 12.397);
		hashMap.put(98D, 12.609);
		hashMap.put(99D, 12.826);
		hashMap.put(100D, 13.050);
		hashMap.put(101D, 13.278);
		hashMap.put(102D, 13.512);
		hashMap.put(103D, 13.751);
		hashMap.put(104D, 13.995);
		hashMap.put(105D, 14.244);
		hashMap.put(106D, 14.497);
		hashMap.put(107D, 14.757);
		hashMap.put(108D, 15.021);
		hashMap.put(109D, 15.290);
		hashMap.put(110D, 15.567);

		// 10th percentile
		hashMap = perzentil.getHashMapForProzentwert(10);
		// At each height the values rise from one percentile to the next. For example, at 80 cm
		// the values are 8.973, 9.411, 9.884, 10.448, 11.056, 11.645 and 12.269. Edits that break
		// this order would put a lower percentile above a higher one.
		hashMap.put(45D, 2.175);
		hashMap.put(46D, 2.325);
		hashMap.put(47D, 2.477);
		hashMap.put(48D, 2.633);
		hashMap.put(49D, 2.798);
		hashMap.put(50D, 2.976);
		hashMap.put(51D, 3.166);
		hashMap.put(52D, 3.369);
		hashMap.put(53D, 3.591);
		hashMap.put(54D, 3.829);
		hashMap.put(55D, 4.081);
		hashMap.put(56D, 4.342);
		hashMap.put(57D, 4.607);
		hashMap.put(58D, 4.873);
		hashMap.put(59D, 5.136);
		hashMap.put(60D, 5.394);
		hashMap.put(61D, 5.642);
		hashMap.put(62D, 5.880);
		hashMap.put(63D, 6.110);
		hashMap.put(64D, 6.334);
		hashMap.put(65D, 6.552);
		hashMap.put(66D, 6.766);
		hashMap.put(67D, 6.977);
		hashMap.put(68D, 7.185);
		hashMap.put(69D, 7.390);
		hashMap.put(70D, 7.594);
		hashMap.put(71D, 7.796);
		hashMap.put(72D, 7.995);
		hashMap.put(73D, 8.189);
		hashMap.put(74D, 8.377);
		hashMap.put(75D, 8.561);
		hashMap.put(76D, 8.740);
		hashMap.put(77D, 8.913);
		hashMap.put(78D, 9.081);
		hashMap.put(79D, 9.245);
		hashMap.put(80D, 9.411);
		hashMap.put(81D, 9.581);
		hashMap.put(82D, 9.761);
		hashMap.put(83D, 9.953);
		hashMap.put(84D, 10.159);
		hashMap.put(85D, 10.376);
		hashMap.put(86D, 10.600);
		hashMap.put(87D, 10.828);
		hashMap.put(88D, 11.054);
		hashMap.put(89D, 11.278);
		hashMap.put(90D, 11.496);
		hashMap.put(91D, 11.711);
		hashMap.put(92D, 11.923);
		hashMap.put(93D, 12.134);
		hashMap.put(94D, 12.343);
		hashMap.put(95D, 12.554);
		hashMap.put(96D, 12.768);
		hashMap.put(97D, 12.986);
		hashMap.put(98D, 13.210);
		hashMap.put(99D, 13.440);
		hashMap.put(100D, 13.677);
		hashMap.put(101D, 13.921);
		hashMap.put(102D, 14.169);
		hashMap.put(103D, 14.424);
		hashMap.put(104D, 14.685);
		hashMap.put(105D, 14.950);
		hashMap.put(106D, 15.221);
		hashMap.put(107D, 15.498);
		hashMap.put(108D, 15.780);
		hashMap.put(109D, 16.069);
		hashMap.put(110D, 16.365);

		// 25th percentile
		hashMap = perzentil.getHashMapForProzentwert(25);
		// The 25th percentile lies between the 10th and the 50th at every height. At 45 cm that is
		// 2.175 < 2.296 < 2.441.
		hashMap.put(45D, 2.296);
		hashMap.put(46D, 2.454);
		hashMap.put(47D, 2.613);
		hashMap.put(48D, 2.776);
		hashMap.put(49D, 2.949);
		hashMap.put(50D, 3.136);
		hashMap.put(51D, 3.335);
		hashMap.put(52D, 3.548);
		hashMap.put(53D, 3.780);
		hashMap.put(54D, 4.030);
		hashMap.put(55D, 4.293);
		hashMap.put(56D, 4.566);
		hashMap.put(57D, 4.844);
		hashMap.put(58D, 5.121);
		hashMap.put(59D, 5.397);
		hashMap.put(60D, 5.666);
		hashMap.put(61D, 5.925);
		hashMap.put(62D, 6.174);
		hashMap.put(63D, 6.415);
		hashMap.put(64D, 6.649);
		hashMap.put(65D, 6.878);
		hashMap.put(66D, 7.103);
		hashMap.put(67D, 7.324);
		hashMap.put(68D, 7.542);
		hashMap.put(69D, 7.758);
		hashMap.put(70D, 7.972);
		hashMap.put(71D, 8.185);
		hashMap.put(72D, 8.394);
		hashMap.put(73D, 8.598);
		hashMap.put(74D, 8.797);
		hashMap.put(75D, 8.991);
		hashMap.put(76D, 9.180);
		hashMap.put(77D, 9.362);
		hashMap.put(78D, 9.538);
		hashMap.put(79D, 9.710);
		hashMap.put(80D, 9.884);
		hashMap.put(81D, 10.062);
		hashMap.put(82D, 10.250);
		hashMap.put(83D, 10.450);
		hashMap.put(84D, 10.664);
		hashMap.put(85D, 10.889);
		hashMap.put(86D, 11.122);
		hashMap.put(87D, 11.359);
		hashMap.put(88D, 11.595);
		hashMap.put(89D, 11.827);
		hashMap.put(90D, 12.056);
		hashMap.put(91D, 12.280);
		hashMap.put(92D, 12.502);
		hashMap.put(93D, 12.723);
		hashMap.put(94D, 12.943);
		hashMap.put(95D, 13.166);
		hashMap.put(96D, 13.391);
		hashMap.put(97D, 13.622);
		hashMap.put(98D, 13.859);
		hashMap.put(99D, 14.104);
		hashMap.put(100D, 14.356);
		hashMap.put(101D, 14.615);
		hashMap.put(102D, 14.880);
		hashMap.put(103D, 15.152);
		hashMap.put(104D, 15.430);
		hashMap.put(105D, 15.714);
		hashMap.put(106D, 16.004);
		hashMap.put(107D, 16.301);
		hashMap.put(108D, 16.604);
		hashMap.put(109D, 16.914);
		hashMap.put(110D, 17.232);

		// 50th percentile
		hashMap = perzentil.getHashMapForProzentwert(50);
		// The 50th percentile is the middle curve. At 110 cm it reads 18.269, which lies between
		// the 25th (17.232) and the 75th (19.392) at the same height.
		hashMap.put(45D, 2.441);
		hashMap.put(46D, 2.608);
		hashMap.put(47D, 2.776);
		hashMap.put(48D, 2.948);
		hashMap.put(49D, 3.131);
		hashMap.put(50D, 3.328);
		hashMap.put(51D, 3.538);
		hashMap.put(52D, 3.762);
		hashMap.put(53D, 4.006);
		hashMap.put(54D, 4.269);
		hashMap.put(55D, 4.547);
		hashMap.put(56D, 4.834);
		hashMap.put(57D, 5.126);
		hashMap.put(58D, 5.418);
		hashMap.put(59D, 5.707);
		hashMap.put(60D, 5.991);
		hashMap.put(61D, 6.263);
		hashMap.put(62D, 6.525);
		hashMap.put(63D, 6.779);
		hashMap.put(64D, 7.026);
		hashMap.put(65D, 7.267);
		hashMap.put(66D, 7.503);
		hashMap.put(67D, 7.737);
		hashMap.put(68D, 7.967);
		hashMap.put(69D, 8.196);
		hashMap.put(70D, 8.423);
		hashMap.put(71D, 8.648);
		hashMap.put(72D, 8.870);
		hashMap.put(73D, 9.087);
		hashMap.put(74D, 9.297);
		hashMap.put(75D, 9.503);
		hashMap.put(76D, 9.703);
		hashMap.put(77D, 9.896);
		hashMap.put(78D, 10.083);
		hashMap.put(79D, 10.265);
		hashMap.put(80D, 10.448);
		hashMap.put(81D, 10.635);
		hashMap.put(82D, 10.832);
		hashMap.put(83D, 11.042);
		hashMap.put(84D, 11.265);
		hashMap.put(85D, 11.501);
		hashMap.put(86D, 11.744);
		hashMap.put(87D, 11.992);
		hashMap.put(88D, 12.238);
		hashMap.put(89D, 12.482);
		hashMap.put(90D, 12.721);
		hashMap.put(91D, 12.957);
		hashMap.put(92D, 13.191);
		hashMap.put(93D, 13.424);
		hashMap.put(94D, 13.657);
		hashMap.put(95D, 13.893);
		hashMap.put(96D, 14.133);
		hashMap.put(97D, 14.378);
		hashMap.put(98D, 14.632);
		hashMap.put(99D, 14.893);
		hashMap.put(100D, 15.164);
		hashMap.put(101D, 15.442);
		hashMap.put(102D, 15.728);
		hashMap.put(103D, 16.021);
		hashMap.put(104D, 16.320);
		hashMap.put(105D, 16.627);
		hashMap.put(106D, 16.940);
		hashMap.put(107D, 17.261);
		hashMap.put(108D, 17.589);
		hashMap.put(109D, 17.924);
		hashMap.put(110D, 18.269);

		// 75th percentile
		hashMap = perzentil.getHashMapForProzentwert(75);
		hashMap.put(45D, 2.599);
		hashMap.put(46D, 2.775);
		hashMap.put(47D, 2.952);
		hashMap.put(48D, 3.135);
		hashMap.put(49D, 3.328);
		hashMap.put(50D, 3.536);
		hashMap.put(51D, 3.757);
		hashMap.put(52D, 3.994);
		hashMap.put(53D, 4.251);
		hashMap.put(54D, 4.529);
		hashMap.put(55D, 4.821);
		hashMap.put(56D, 5.123);
		hashMap.put(57D, 5.431);
		hashMap.put(58D, 5.738);
		hashMap.put(59D, 6.043);
		hashMap.put(60D, 6.341);
		hashMap.put(61D, 6.628);
		hashMap.put(62D, 6.904);
		hashMap.put(63D, 7.171);
		hashMap.put(64D, 7.431);
		hashMap.put(65D, 7.685);
		hashMap.put(66D, 7.935);
		hashMap.put(67D, 8.182);
		hashMap.put(68D, 8.426);
		hashMap.put(69D, 8.667);
		hashMap.put(70D, 8.908);
		hashMap.put(71D, 9.147);
		hashMap.put(72D, 9.383);
		hashMap.put(73D, 9.613);
		hashMap.put(74D, 9.837);
		hashMap.put(75D, 10.056);
		hashMap.put(76D, 10.268);
		hashMap.put(77D, 10.473);
		hashMap.put(78D, 10.671);
		hashMap.put(79D, 10.863);
		hashMap.put(80D, 11.056);
		hashMap.put(81D, 11.253);
		hashMap.put(82D, 11.460);
		hashMap.put(83D, 11.679);
		hashMap.put(84D, 11.913);
		hashMap.put(85D, 12.160);
		hashMap.put(86D, 12.414);
		hashMap.put(87D, 12.673);
		hashMap.put(88D, 12.931);
		hashMap.put(89D, 13.186);
		hashMap.put(90D, 13.437);
		hashMap.put(91D, 13.685);
		hashMap.put(92D, 13.932);
		hashMap.put(93D, 14.178);
		hashMap.put(94D, 14.425);
		hashMap.put(95D, 14.675);
		hashMap.put(96D, 14.931);
		hashMap.put(97D, 15.193);
		hashMap.put(98D, 15.464);
		hashMap.put(99D, 15.744);
		hashMap.put(100D, 16.035);
		hashMap.put(101D, 16.334);
		hashMap.put(102D, 16.642);
		hashMap.put(103D, 16.958);
		hashMap.put(104D, 17.281);
		hashMap.put(105D, 17.613);
		hashMap.put(106D, 17.951);
		hashMap.put(107D, 18.298);
		hashMap.put(108D, 18.654);
		hashMap.put(109D, 19.018);
		hashMap.put(110D, 19.392);

		// 90th percentile
		hashMap = perzentil.getHashMapForProzentwert(90);
		// The 90th percentile keeps the same 45 to 110 cm keys. At 45 cm it starts at 2.753, above
		// the 75th (2.599) and below the 97th.
		hashMap.put(45D, 2.753);
		hashMap.put(46D, 2.938);
		hashMap.put(47D, 3.125);
		hashMap.put(48D, 3.317);
		hashMap.put(49D, 3.520);
		hashMap.put(50D, 3.738);
		hashMap.put(51D, 3.971);
		hashMap.put(52D, 4.219);
		hashMap.put(53D, 4.489);
		hashMap.put(54D, 4.780);
		hashMap.put(55D, 5.087);
		hashMap.put(56D, 5.404);
		hashMap.put(57D, 5.727);
		hashMap.put(58D, 6.049);
		hashMap.put(59D, 6.368);
		hashMap.put(60D, 6.680);
		hashMap.put(61D, 6.981);
		hashMap.put(62D, 7.270);
		hashMap.put(63D, 7.550);
		hashMap.put(64D, 7.823);
		hashMap.put(65D, 8.090);
		hashMap.put(66D, 8.353);
		hashMap.put(67D, 8.613);
		hashMap.put(68D, 8.870);
		hashMap.put(69D, 9.124);
		hashMap.put(70D, 9.378);
		hashMap.put(71D, 9.631);
		hashMap.put(72D, 9.879);
		hashMap.put(73D, 10.123);
		hashMap.put(74D, 10.360);
		hashMap.put(75D, 10.591);
		hashMap.put(76D, 10.815);
		hashMap.put(77D, 11.032);
		hashMap.put(78D, 11.240);
		hashMap.put(79D, 11.443);
		hashMap.put(80D, 11.645);
		hashMap.put(81D, 11.852);
		hashMap.put(82D, 12.068);
		hashMap.put(83D, 12.297);
		hashMap.put(84D, 12.541);
		hashMap.put(85D, 12.797);
		hashMap.put(86D, 13.062);
		hashMap.put(87D, 13.331);
		hashMap.put(88D, 13.600);
		hashMap.put(89D, 13.866);
		hashMap.put(90D, 14.129);
		hashMap.put(91D, 14.389);
		hashMap.put(92D, 14.648);
		hashMap.put(93D, 14.907);
		hashMap.put(94D, 15.167);
		hashMap.put(95D, 15.432);
		hashMap.put(96D, 15.702);
		hashMap.put(97D, 15.980);
		hashMap.put(98D, 16.268);
		hashMap.put(99D, 16.567);
		hashMap.put(100D, 16.877);
		hashMap.put(101D, 17.197);
		hashMap.put(102D, 17.527);
		hashMap.put(103D, 17.865);
		hashMap.put(104D, 18.213);
		hashMap.put(105D, 18.568);
		hashMap.put(106D, 18.933);
		hashMap.put(107D, 19.306);
		hashMap.put(108D, 19.689);
		hashMap.put(109D, 20.081);
		hashMap.put(110D, 20.485);

		// 97th percentile
		hashMap = perzentil.getHashMapForProzentwert(97);
		// Only the percentages 3, 10, 25, 50, 75, 90 and 97 are filled here. Any other percentage
		// passed to getHashMapForProzentwert gets no entries from this method.
		hashMap.put(45D, 2.900);
		hashMap.put(45D, 2.917);
		hashMap.put(46D, 3.113);
		hashMap.put(47D, 3.309);
		hashMap.put(48D, 3.511);
		hashMap.put(49D, 3.724);
		hashMap.put(50D, 3.954);
		hashMap.put(51D, 4.198);
		hashMap.put(52D, 4.459);
		hashMap.put(53D, 4.742);
		hashMap.put(54D, 5.048);
		hashMap.put(55D, 5.370);
		hashMap.put(56D, 5.702);
		hashMap.put(57D, 6.040);
		hashMap.put(58D, 6.378);
		hashMap.put(59D, 6.713);
		hashMap.put(60D, 7.040);
		hashMap.put(61D, 7.355);
		hashMap.put(62D, 7.658);
		hashMap.put(63D, 7.952);
		hashMap.put(64D, 8.239);
		hashMap.put(65D, 8.519);
		hashMap.put(66D, 8.795);
		hashMap.put(67D, 9.069);
		hashMap.put(68D, 9.339);
		hashMap.put(69D, 9.607);
		hashMap.put(70D, 9.876);
		hashMap.put(71D, 10.142);
		hashMap.put(72D, 10.405);
		hashMap.put(73D, 10.663);
		hashMap.put(74D, 10.913);
		hashMap.put(75D, 11.157);
		hashMap.put(76D, 11.395);
		hashMap.put(77D, 11.623);
		hashMap.put(78D, 11.843);
		hashMap.put(79D, 12.057);
		hashMap.put(80D, 12.269);
		hashMap.put(81D, 12.486);
		hashMap.put(82D, 12.712);
		hashMap.put(83D, 12.951);
		hashMap.put(84D, 13.205);
		hashMap.put(85D, 13.472);
		hashMap.put(86D, 13.747);
		hashMap.put(87D, 14.027);
		hashMap.put(88D, 14.308);
		hashMap.put(89D, 14.585);
		hashMap.put(90D, 14.860);
		hashMap.put(91D, 15.132);
		hashMap.put(92D, 15.404);
		hashMap.put(93D, 15.676);
		hashMap.put(94D, 15.951);
		hashMap.put(95D, 16.231);
		hashMap.put(96D, 16.517);
		hashMap.put(97D, 16.813);
		hashMap.put(98D, 17.119);
		hashMap.put(99D, 17.438);
		hashMap.put(100D, 17.769);
		hashMap.put(101D, 18.111);
		hashMap.put(102D, 18.464);
		hashMap.put(103D, 18.827);
		hashMap.put(104D, 19.200);
		hashMap.put(105D, 19.582);
		hashMap.put(106D, 19.974);
		hashMap.put(107D, 20.375);
		hashMap.put(108D, 20.788);
		hashMap.put(109D, 21.211);
		hashMap.put(110D, 21.646);

		// Callers receive a fresh object from each call. Changing the maps of one result does not
		// alter what a later call returns.
		return perzentil;
	}
}
