package de.dalredor.EVAClient.MedizinischeDaten;

import java.util.HashMap;

/**
 * This class holds reference tables as static factory methods. Every percentile table is written
 * into a Perzentil keyed by percentile, with the x value as key and the weight as value.
 */
public class Normwerte {

	/**
	 * This selects which sex a Perzentil series was built for. Each factory method sets exactly
	 * one of these values.
	 */
	public enum Geschlecht {
		maennlich, weiblich;
	}

	/**
	 * Enum f&uuml;r den Typ der Zeitleiste
	 * der f&uuml;r die Normwerte in Frage kommt.
	 */
	public enum TimeScala {
		/**
		 * This is the unit of the x axis for a series. Here groesse and hoehe key their tables in
		 * centimetres, and which one is used is fixed by the method that builds the series.
		 */
		monate, jahre, groesse, hoehe, ssw;
	}

	/**
	 * Enum f&uuml;r die Art der Perzentile.<br>
	 * Diese werden im Sinne einer Serie 
	 * an {@link Normwert}n entsprechenden Geschlechts
	 * und {@link TimeScala} abgelegt.<br>
	 * Also z.B. GewichtZuAlter0bis48Monate:
	 * Die Perzentilen f&uuml;r das Gewicht eines Knaben oder M&auml;dchens des
	 * Alters von 0 bis 48 Monaten.
	 */
	public enum PerzentilenArt {
		/**
		 * The range in each name states the span of x values the series is meant to cover. Of
		 * these kinds, only GewichtZuGroesse45bis110cm and GewichtZuHoehe80bis180cm are built in
		 * this class.
		 */
		GewichtZuAlter0bis48Monate, GewichtZuAlter0bis18Jahre, GroesseZuAlter0bis48Monate, GroesseZuAlter0bis18Jahre, GewichtZuGroesse45bis110cm,
		GewichtZuHoehe80bis180cm, KopfumfangZuAlter0bis48Monate, KopfumfangZuAlter1bis18Jahre,
		WachstumZuAlter1bis18Jahre, BMI, SSL, BPD, ATD
	}

	//>>>>>>>>>>>>>>>> Serie Gewicht zu Gr√∂sse <<<<<<<<<<<<<<<<<<<<<<

	/**
	 * Eine Serie von Perzentilen f&uuml;r das Gewicht in Abh&auml;ngigkeit von der 
	 * Gr&ouml;sse in cm f&uuml;r weibliche Patienten
	 */
	public static Perzentil getGewichtZuGroesse45bis110cmWeiblich() {
		// This series is built on TimeScala.groesse, while the series below uses TimeScala.hoehe.
		// The two are told apart by their PerzentilenArt and TimeScala, not by their centimetre
		// range.
		Perzentil p = new Perzentil(PerzentilenArt.GewichtZuGroesse45bis110cm, Geschlecht.weiblich, TimeScala.groesse);

		// Each row is filled only through the map returned here, and nothing else is written into
		// p in this method. The put calls below land in whichever percentile was fetched last, so
		// moving a block above its getHashMapForProzentwert call files its values under the wrong
		// percentile.
		HashMap<Double, Double> mapper = p.getHashMapForProzentwert(3);
		// The keys are Double, so a lookup has to pass a Double such as 45d. An int 45 boxes to
		// Integer and finds nothing. Only whole centimetres from 45 to 110 are present, so 45.5
		// has no entry here. Putting the same height twice in one block silently replaces the
		// earlier value.
		mapper.put(45d,  2.087);
		mapper.put(46d,  2.231);
		mapper.put(47d,  2.375);
		mapper.put(48d,  2.522);
		mapper.put(49d,  2.676);
		mapper.put(50d,  2.841);
		mapper.put(51d,  3.021);
		mapper.put(52d,  3.213);
		mapper.put(53d,  3.418);
		mapper.put(54d,  3.632);
		mapper.put(55d,  3.854);
		mapper.put(56d,  4.079);
		mapper.put(57d,  4.305);
		mapper.put(58d,  4.531);
		mapper.put(59d,  4.754);
		mapper.put(60d,  4.974);
		mapper.put(61d,  5.188);
		mapper.put(62d,  5.397);
		mapper.put(63d,  5.601);
		mapper.put(64d,  5.801);
		mapper.put(65d,  5.997);
		mapper.put(66d,  6.190);
		mapper.put(67d,  6.379);
		mapper.put(68d,  6.563);
		mapper.put(69d,  6.743);
		mapper.put(70d,  6.920);
		mapper.put(71d,  7.094);
		mapper.put(72d,  7.266);
		mapper.put(73d,  7.436);
		mapper.put(74d,  7.602);
		mapper.put(75d,  7.764);
		mapper.put(76d,  7.923);
		mapper.put(77d,  8.080);
		mapper.put(78d,  8.239);
		mapper.put(79d,  8.402);
		mapper.put(80d,  8.572);
		mapper.put(81d,  8.750);
		mapper.put(82d,  8.937);
		mapper.put(83d,  9.131);
		mapper.put(84d,  9.332);
		mapper.put(85d,  9.540);
		mapper.put(86d,  9.752);
		mapper.put(87d,  9.966);
		mapper.put(88d, 10.180);
		mapper.put(89d, 10.392);
		mapper.put(90d, 10.603);
		mapper.put(91d, 10.813);
		mapper.put(92d, 11.021);
		mapper.put(93d, 11.230);
		mapper.put(94d, 11.438);
		mapper.put(95d, 11.648);
		mapper.put(96d, 11.859);
		mapper.put(97d, 12.072);
		mapper.put(98d, 12.289);
		mapper.put(99d, 12.511);
		mapper.put(100d, 12.738);
		mapper.put(101d, 12.973);
		mapper.put(102d, 13.215);
		mapper.put(103d, 13.465);
		mapper.put(104d, 13.724);
		mapper.put(105d, 13.990);
		mapper.put(106d, 14.264);
		mapper.put(107d, 14.547);
		mapper.put(108d, 14.839);
		mapper.put(109d, 15.140);
		mapper.put(110d, 15.450);

		// The rows follow the order 3, 10, 25, 50, 75, 90, 97. At every height the weight grows
		// with the percentile, for example at 45 cm: 2.087, 2.197, 2.317, 2.461, 2.617, 2.770,
		// 2.933. A changed or added row should keep that order at each key.
		mapper = p.getHashMapForProzentwert(10);
		mapper.put(45d,  2.197);
		mapper.put(46d,  2.349);
		mapper.put(47d,  2.500);
		mapper.put(48d,  2.655);
		mapper.put(49d,  2.817);
		mapper.put(50d,  2.992);
		mapper.put(51d,  3.180);
		mapper.put(52d,  3.383);
		mapper.put(53d,  3.599);
		mapper.put(54d,  3.825);
		mapper.put(55d,  4.059);
		mapper.put(56d,  4.296);
		mapper.put(57d,  4.534);
		mapper.put(58d,  4.772);
		mapper.put(59d,  5.008);
		mapper.put(60d,  5.239);
		mapper.put(61d,  5.464);
		mapper.put(62d,  5.684);
		mapper.put(63d,  5.899);
		mapper.put(64d,  6.110);
		mapper.put(65d,  6.316);
		mapper.put(66d,  6.519);
		mapper.put(67d,  6.717);
		mapper.put(68d,  6.911);
		mapper.put(69d,  7.100);
		mapper.put(70d,  7.286);
		mapper.put(71d,  7.469);
		mapper.put(72d,  7.649);
		mapper.put(73d,  7.828);
		mapper.put(74d,  8.002);
		mapper.put(75d,  8.172);
		mapper.put(76d,  8.338);
		mapper.put(77d,  8.503);
		mapper.put(78d,  8.670);
		mapper.put(79d,  8.841);
		mapper.put(80d,  9.019);
		mapper.put(81d,  9.206);
		mapper.put(82d,  9.401);
		mapper.put(83d,  9.605);
		mapper.put(84d,  9.817);
		mapper.put(85d, 10.035);
		mapper.put(86d, 10.258);
		mapper.put(87d, 10.483);
		mapper.put(88d, 10.708);
		mapper.put(89d, 10.932);
		mapper.put(90d, 11.154);
		mapper.put(91d, 11.375);
		mapper.put(92d, 11.595);
		mapper.put(93d, 11.815);
		mapper.put(94d, 12.035);
		mapper.put(95d, 12.256);
		mapper.put(96d, 12.480);
		mapper.put(97d, 12.706);
		mapper.put(98d, 12.936);
		mapper.put(99d, 13.170);
		mapper.put(100d, 13.412);
		mapper.put(101d, 13.661);
		mapper.put(102d, 13.918);
		mapper.put(103d, 14.184);
		mapper.put(104d, 14.458);
		mapper.put(105d, 14.741);
		mapper.put(106d, 15.033);
		mapper.put(107d, 15.334);
		mapper.put(108d, 15.645);
		mapper.put(109d, 15.965);
		mapper.put(110d, 16.296);

		mapper = p.getHashMapForProzentwert(25);
		mapper.put(45d,  2.317);
		mapper.put(46d,  2.477);
		mapper.put(47d,  2.637);
		mapper.put(48d,  2.800);
		mapper.put(49d,  2.971);
		mapper.put(50d,  3.155);
		mapper.put(51d,  3.354);
		mapper.put(52d,  3.568);
		mapper.put(53d,  3.796);
		mapper.put(54d,  4.035);
		mapper.put(55d,  4.282);
		mapper.put(56d,  4.532);
		mapper.put(57d,  4.784);
		mapper.put(58d,  5.035);
		mapper.put(59d,  5.283);
		mapper.put(60d,  5.527);
		mapper.put(61d,  5.765);
		mapper.put(62d,  5.997);
		mapper.put(63d,  6.224);
		mapper.put(64d,  6.446);
		mapper.put(65d,  6.664);
		mapper.put(66d,  6.877);
		mapper.put(67d,  7.086);
		mapper.put(68d,  7.289);
		mapper.put(69d,  7.489);
		mapper.put(70d,  7.684);
		mapper.put(71d,  7.876);
		mapper.put(72d,  8.067);
		mapper.put(73d,  8.254);
		mapper.put(74d,  8.437);
		mapper.put(75d,  8.616);
		mapper.put(76d,  8.791);
		mapper.put(77d,  8.964);
		mapper.put(78d,  9.139);
		mapper.put(79d,  9.318);
		mapper.put(80d,  9.505);
		mapper.put(81d,  9.701);
		mapper.put(82d,  9.907);
		mapper.put(83d, 10.121);
		mapper.put(84d, 10.344);
		mapper.put(85d, 10.573);
		mapper.put(86d, 10.808);
		mapper.put(87d, 11.045);
		mapper.put(88d, 11.282);
		mapper.put(89d, 11.519);
		mapper.put(90d, 11.753);
		mapper.put(91d, 11.986);
		mapper.put(92d, 12.219);
		mapper.put(93d, 12.451);
		mapper.put(94d, 12.684);
		mapper.put(95d, 12.919);
		mapper.put(96d, 13.156);
		mapper.put(97d, 13.395);
		mapper.put(98d, 13.639);
		mapper.put(99d, 13.889);
		mapper.put(100d, 14.145);
		mapper.put(101d, 14.410);
		mapper.put(102d, 14.684);
		mapper.put(103d, 14.967);
		mapper.put(104d, 15.259);
		mapper.put(105d, 15.561);
		mapper.put(106d, 15.872);
		mapper.put(107d, 16.193);
		mapper.put(108d, 16.524);
		mapper.put(109d, 16.867);
		mapper.put(110d, 17.219);

		// The 50th percentile row is the middle of the seven. At 110 cm it gives 18.332, against
		// 15.450 at the 3rd percentile and 22.016 at the 97th.
		mapper = p.getHashMapForProzentwert(50);
		mapper.put(45d,  2.461);
		mapper.put(46d,  2.631);
		mapper.put(47d,  2.801);
		mapper.put(48d,  2.974);
		mapper.put(49d,  3.156);
		mapper.put(50d,  3.352);
		mapper.put(51d,  3.564);
		mapper.put(52d,  3.791);
		mapper.put(53d,  4.033);
		mapper.put(54d,  4.288);
		mapper.put(55d,  4.550);
		mapper.put(56d,  4.816);
		mapper.put(57d,  5.084);
		mapper.put(58d,  5.351);
		mapper.put(59d,  5.615);
		mapper.put(60d,  5.874);
		mapper.put(61d,  6.127);
		mapper.put(62d,  6.374);
		mapper.put(63d,  6.614);
		mapper.put(64d,  6.850);
		mapper.put(65d,  7.081);
		mapper.put(66d,  7.308);
		mapper.put(67d,  7.529);
		mapper.put(68d,  7.745);
		mapper.put(69d,  7.956);
		mapper.put(70d,  8.163);
		mapper.put(71d,  8.367);
		mapper.put(72d,  8.568);
		mapper.put(73d,  8.766);
		mapper.put(74d,  8.960);
		mapper.put(75d,  9.149);
		mapper.put(76d,  9.334);
		mapper.put(77d,  9.517);
		mapper.put(78d,  9.702);
		mapper.put(79d,  9.892);
		mapper.put(80d, 10.089);
		mapper.put(81d, 10.297);
		mapper.put(82d, 10.514);
		mapper.put(83d, 10.741);
		mapper.put(84d, 10.977);
		mapper.put(85d, 11.220);
		mapper.put(86d, 11.468);
		mapper.put(87d, 11.720);
		mapper.put(88d, 11.972);
		mapper.put(89d, 12.223);
		mapper.put(90d, 12.472);
		mapper.put(91d, 12.721);
		mapper.put(92d, 12.968);
		mapper.put(93d, 13.216);
		mapper.put(94d, 13.464);
		mapper.put(95d, 13.715);
		mapper.put(96d, 13.968);
		mapper.put(97d, 14.224);
		mapper.put(98d, 14.485);
		mapper.put(99d, 14.752);
		mapper.put(100d, 15.027);
		mapper.put(101d, 15.311);
		mapper.put(102d, 15.605);
		mapper.put(103d, 15.909);
		mapper.put(104d, 16.223);
		mapper.put(105d, 16.547);
		mapper.put(106d, 16.881);
		mapper.put(107d, 17.227);
		mapper.put(108d, 17.584);
		mapper.put(109d, 17.953);
		mapper.put(110d, 18.332);

		mapper = p.getHashMapForProzentwert(75);
		mapper.put(45d,  2.617);
		mapper.put(46d,  2.798);
		mapper.put(47d,  2.979);
		mapper.put(48d,  3.164);
		mapper.put(49d,  3.357);
		mapper.put(50d,  3.566);
		mapper.put(51d,  3.791);
		mapper.put(52d,  4.034);
		mapper.put(53d,  4.291);
		mapper.put(54d,  4.562);
		mapper.put(55d,  4.842);
		mapper.put(56d,  5.125);
		mapper.put(57d,  5.410);
		mapper.put(58d,  5.695);
		mapper.put(59d,  5.976);
		mapper.put(60d,  6.252);
		mapper.put(61d,  6.521);
		mapper.put(62d,  6.784);
		mapper.put(63d,  7.040);
		mapper.put(64d,  7.290);
		mapper.put(65d,  7.536);
		mapper.put(66d,  7.776);
		mapper.put(67d,  8.011);
		mapper.put(68d,  8.241);
		mapper.put(69d,  8.464);
		mapper.put(70d,  8.684);
		mapper.put(71d,  8.900);
		mapper.put(72d,  9.113);
		mapper.put(73d,  9.323);
		mapper.put(74d,  9.529);
		mapper.put(75d,  9.729);
		mapper.put(76d,  9.924);
		mapper.put(77d, 10.118);
		mapper.put(78d, 10.314);
		mapper.put(79d, 10.515);
		mapper.put(80d, 10.724);
		mapper.put(81d, 10.943);
		mapper.put(82d, 11.174);
		mapper.put(83d, 11.414);
		mapper.put(84d, 11.664);
		mapper.put(85d, 11.922);
		mapper.put(86d, 12.186);
		mapper.put(87d, 12.454);
		mapper.put(88d, 12.721);
		mapper.put(89d, 12.988);
		mapper.put(90d, 13.254);
		mapper.put(91d, 13.518);
		mapper.put(92d, 13.782);
		mapper.put(93d, 14.047);
		mapper.put(94d, 14.312);
		mapper.put(95d, 14.580);
		mapper.put(96d, 14.850);
		mapper.put(97d, 15.125);
		mapper.put(98d, 15.405);
		mapper.put(99d, 15.691);
		mapper.put(100d, 15.986);
		mapper.put(101d, 16.291);
		mapper.put(102d, 16.607);
		mapper.put(103d, 16.935);
		mapper.put(104d, 17.273);
		mapper.put(105d, 17.622);
		mapper.put(106d, 17.982);
		mapper.put(107d, 18.355);
		mapper.put(108d, 18.740);
		mapper.put(109d, 19.138);
		mapper.put(110d, 19.548);

		mapper = p.getHashMapForProzentwert(90);
		mapper.put(45d,  2.770);
		mapper.put(46d,  2.961);
		mapper.put(47d,  3.153);
		mapper.put(48d,  3.349);
		mapper.put(49d,  3.554);
		mapper.put(50d,  3.775);
		mapper.put(51d,  4.014);
		mapper.put(52d,  4.271);
		mapper.put(53d,  4.544);
		mapper.put(54d,  4.831);
		mapper.put(55d,  5.127);
		mapper.put(56d,  5.428);
		mapper.put(57d,  5.730);
		mapper.put(58d,  6.031);
		mapper.put(59d,  6.330);
		mapper.put(60d,  6.622);
		mapper.put(61d,  6.907);
		mapper.put(62d,  7.185);
		mapper.put(63d,  7.456);
		mapper.put(64d,  7.721);
		mapper.put(65d,  7.981);
		mapper.put(66d,  8.235);
		mapper.put(67d,  8.483);
		mapper.put(68d,  8.725);
		mapper.put(69d,  8.962);
		mapper.put(70d,  9.193);
		mapper.put(71d,  9.421);
		mapper.put(72d,  9.646);
		mapper.put(73d,  9.868);
		mapper.put(74d, 10.084);
		mapper.put(75d, 10.295);
		mapper.put(76d, 10.501);
		mapper.put(77d, 10.705);
		mapper.put(78d, 10.911);
		mapper.put(79d, 11.123);
		mapper.put(80d, 11.343);
		mapper.put(81d, 11.575);
		mapper.put(82d, 11.817);
		mapper.put(83d, 12.071);
		mapper.put(84d, 12.335);
		mapper.put(85d, 12.607);
		mapper.put(86d, 12.886);
		mapper.put(87d, 13.169);
		mapper.put(88d, 13.452);
		mapper.put(89d, 13.735);
		mapper.put(90d, 14.016);
		mapper.put(91d, 14.297);
		mapper.put(92d, 14.577);
		mapper.put(93d, 14.857);
		mapper.put(94d, 15.140);
		mapper.put(95d, 15.424);
		mapper.put(96d, 15.712);
		mapper.put(97d, 16.005);
		mapper.put(98d, 16.303);
		mapper.put(99d, 16.609);
		mapper.put(100d, 16.924);
		mapper.put(101d, 17.250);
		mapper.put(102d, 17.588);
		mapper.put(103d, 17.938);
		mapper.put(104d, 18.300);
		mapper.put(105d, 18.674);
		mapper.put(106d, 19.060);
		mapper.put(107d, 19.459);
		mapper.put(108d, 19.872);
		mapper.put(109d, 20.299);
		mapper.put(110d, 20.739);

		mapper = p.getHashMapForProzentwert(97);
		mapper.put(45d,  2.933);
		mapper.put(46d,  3.136);
		mapper.put(47d,  3.339);
		mapper.put(48d,  3.547);
		mapper.put(49d,  3.764);
		mapper.put(50d,  3.998);
		mapper.put(51d,  4.252);
		mapper.put(52d,  4.524);
		mapper.put(53d,  4.814);
		mapper.put(54d,  5.118);
		mapper.put(55d,  5.432);
		mapper.put(56d,  5.751);
		mapper.put(57d,  6.071);
		mapper.put(58d,  6.391);
		mapper.put(59d,  6.707);
		mapper.put(60d,  7.017);
		mapper.put(61d,  7.319);
		mapper.put(62d,  7.614);
		mapper.put(63d,  7.900);
		mapper.put(64d,  8.181);
		mapper.put(65d,  8.456);
		mapper.put(66d,  8.725);
		mapper.put(67d,  8.987);
		mapper.put(68d,  9.243);
		mapper.put(69d,  9.493);
		mapper.put(70d,  9.738);
		mapper.put(71d,  9.978);
		mapper.put(72d, 10.215);
		mapper.put(73d, 10.449);
		mapper.put(74d, 10.678);
		mapper.put(75d, 10.900);
		mapper.put(76d, 11.117);
		mapper.put(77d, 11.332);
		mapper.put(78d, 11.549);
		mapper.put(79d, 11.772);
		mapper.put(80d, 12.004);
		mapper.put(81d, 12.248);
		mapper.put(82d, 12.504);
		mapper.put(83d, 12.772);
		mapper.put(84d, 13.051);
		mapper.put(85d, 13.338);
		mapper.put(86d, 13.633);
		mapper.put(87d, 13.932);
		mapper.put(88d, 14.232);
		mapper.put(89d, 14.531);
		mapper.put(90d, 14.830);
		mapper.put(91d, 15.127);
		mapper.put(92d, 15.424);
		mapper.put(93d, 15.723);
		mapper.put(94d, 16.023);
		mapper.put(95d, 16.326);
		mapper.put(96d, 16.633);
		mapper.put(97d, 16.944);
		mapper.put(98d, 17.262);
		mapper.put(99d, 17.589);
		mapper.put(100d, 17.926);
		mapper.put(101d, 18.274);
		mapper.put(102d, 18.636);
		mapper.put(103d, 19.011);
		mapper.put(104d, 19.398);
		mapper.put(105d, 19.799);
		mapper.put(106d, 20.213);
		mapper.put(107d, 20.642);
		mapper.put(108d, 21.085);
		mapper.put(109d, 21.543);
		mapper.put(110d, 22.016);

		// A new Perzentil with all seven rows of 66 heights is built on every call. Callers that
		// need the series repeatedly should keep the returned object rather than call again.
		return p;
	}

	/**
	 * Eine Serie von Perzentilen f&uuml;r das Gewicht in Abh&auml;ngigkeit von der 
	 * Gr&ouml;sse in cm f&uuml;r m&auml;nnliche Patienten
	 */
	public static Perzentil getGewichtZuHoehe80bis180cmMaennlich() {
		// This uses TimeScala.hoehe and PerzentilenArt.GewichtZuHoehe80bis180cm, and only male
		// values are set. Heights run from 80 to 180 cm in twelve points per percentile.
		Perzentil p = new Perzentil(PerzentilenArt.GewichtZuHoehe80bis180cm, Geschlecht.maennlich, TimeScala.hoehe);

		// The same seven percentiles are used as in the female series: 3, 10, 25, 50, 75, 90 and
		// 97.
		HashMap<Double, Double> mapper = p.getHashMapForProzentwert(3);
		// These keys are not evenly spaced. They step by 5 cm up to 90 and by 10 cm from 100, and
		// there is no 95 key. A reading at 95 cm finds no entry. Halfway between the 50th
		// percentile points 13.20 at 90 and 15.70 at 100, a straight line gives 14.45.
		mapper.put(80d,  9.55);
		mapper.put(85d, 10.55);
		mapper.put(90d, 11.40);
		// The jump from 90 to 100 is the first 10 cm step. Every row here uses the same twelve
		// heights, so a key added to one row should be added to all seven.
		mapper.put(100d, 13.55);
		mapper.put(110d, 16.10);
		mapper.put(120d, 19.15);
		mapper.put(130d, 22.50);
		mapper.put(140d, 26.50);
		mapper.put(150d, 31.60);
		mapper.put(160d, 37.80);
		mapper.put(170d, 44.90);
		mapper.put(180d, 50.10);

		mapper = p.getHashMapForProzentwert(10);
		mapper.put(80d, 10.05);
		mapper.put(85d, 11.00);
		mapper.put(90d, 12.00);
		mapper.put(100d, 14.20);
		mapper.put(110d, 16.90);
		mapper.put(120d, 20.00);
		mapper.put(130d, 23.60);
		mapper.put(140d, 28.10);
		mapper.put(150d, 34.00);
		mapper.put(160d, 40.50);
		mapper.put(170d, 47.90);
		mapper.put(180d, 54.10);

		mapper = p.getHashMapForProzentwert(25);
		mapper.put(80d, 10.55);
		mapper.put(85d, 11.50);
		mapper.put(90d, 12.50);
		mapper.put(100d, 14.80);
		mapper.put(110d, 17.70);
		mapper.put(120d, 20.90);
		mapper.put(130d, 24.90);
		mapper.put(140d, 29.90);
		mapper.put(150d, 36.00);
		mapper.put(160d, 43.10);
		mapper.put(170d, 50.80);
		mapper.put(180d, 58.30);

		mapper = p.getHashMapForProzentwert(50);
		mapper.put(80d, 11.10);
		mapper.put(85d, 12.10);
		mapper.put(90d, 13.20);
		mapper.put(100d, 15.70);
		mapper.put(110d, 18.60);
		mapper.put(120d, 22.00);
		mapper.put(130d, 26.40);
		mapper.put(140d, 31.60);
		mapper.put(150d, 38.20);
		mapper.put(160d, 46.00);
		mapper.put(170d, 54.40);
		mapper.put(180d, 63.20);

		mapper = p.getHashMapForProzentwert(75);
		mapper.put(80d, 11.70);
		mapper.put(85d, 12.75);
		mapper.put(90d, 13.80);
		mapper.put(100d, 16.45);
		mapper.put(110d, 19.55);
		mapper.put(120d, 23.25);
		mapper.put(130d, 28.00);
		mapper.put(140d, 33.90);
		mapper.put(150d, 41.00);
		mapper.put(160d, 49.80);
		mapper.put(170d, 58.70);
		mapper.put(180d, 68.30);

		mapper = p.getHashMapForProzentwert(90);
		mapper.put(80d, 12.20);
		mapper.put(85d, 13.35);
		mapper.put(90d, 14.45);
		mapper.put(100d, 17.20);
		mapper.put(110d, 20.50);
		mapper.put(120d, 24.25);
		mapper.put(130d, 29.50);
		mapper.put(140d, 36.00);
		mapper.put(150d, 43.90);
		mapper.put(160d, 53.10);
		mapper.put(170d, 62.90);
		mapper.put(180d, 73.10);

		mapper = p.getHashMapForProzentwert(97);
		mapper.put(80d, 12.85);
		mapper.put(85d, 14.10);
		mapper.put(90d, 15.20);
		mapper.put(100d, 17.85);
		mapper.put(110d, 21.20);
		mapper.put(120d, 25.30);
		mapper.put(130d, 31.10);
		mapper.put(140d, 37.90);
		mapper.put(150d, 46.10);
		mapper.put(160d, 56.00);
		mapper.put(170d, 66.50);
		mapper.put(180d, 79.00);

		// Each call returns a fresh Perzentil holding seven rows of twelve points.
		return p;
	}
}
