/*
 * Checks MumpsHelper's conversions without a server. They cover $HOROLOG strings (day number
 * counted from 31 December 1840, then seconds since midnight) to and from Java dates, the age
 * calculation, building M call strings, and swapping between Java text and the server's 7-bit
 * character set.
 */
package de.dalredor.EVAJavaCouplingInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class MumpsHelperTest {

	@Test
	void horologOfDatesBefore1900AndOnALeapDay() {
		// 31 December 1899 at noon is day 21549 and 43200 seconds, half of 86400.
		assertEquals("21549,43200", MumpsHelper.getHorolog(new GregorianCalendar(1899, Calendar.DECEMBER, 31, 12, 0, 0)));
		// 1900 is no leap year: 1 March follows 28 February
		assertEquals("21609,0", MumpsHelper.getHorolog(LocalDate.of(1900, 3, 1)));
		// Day 58133 is 29 February 2000, and 13:45:10 gives 13*3600+45*60+10 = 49510 seconds.
		assertEquals("58133,49510", MumpsHelper.getHorolog(new GregorianCalendar(2000, Calendar.FEBRUARY, 29, 13, 45, 10).getTime()));
	}

	@Test
	void calendarFromHorolog() {
		Calendar leapDay = MumpsHelper.getCalendarFromHorolog("58133,49510");
		assertEquals(new GregorianCalendar(2000, Calendar.FEBRUARY, 29, 13, 45, 10).getTime(), leapDay.getTime());
		// Day 1 maps to 1 January 1841 at midnight. The int overload takes a bare day number.
		assertEquals(new GregorianCalendar(1841, Calendar.JANUARY, 1).getTime(), MumpsHelper.getCalendarFromHorolog("1").getTime());
		assertEquals(new GregorianCalendar(1899, Calendar.DECEMBER, 31).getTime(), MumpsHelper.getCalendarFromHorolog(21549).getTime());
		// Text that is not a number raises NumberFormatException.
		assertThrows(NumberFormatException.class, () -> MumpsHelper.getCalendarFromHorolog("kein Datum"));
	}

	@Test
	void ageOnALaterDay() throws Exception {
		// born on a leap day: the birthday in 2001 is only reached on 1 March
		int[] age = MumpsHelper.getAge(new GregorianCalendar(2000, Calendar.FEBRUARY, 29).getTime(), MumpsHelper.getHorolog(LocalDate.of(2001, 3, 1)));
		// From 29 February 2000 to 1 March 2001, both entries of the returned array equal 1.
		assertEquals(1, age[0]);
		assertEquals(1, age[1]);
	}

	@Test
	void buildMumpsCallQuotesStringsAndDates() {
		// Inner quotes are doubled, 2.50 prints as 2.5, true as 1, null as "", and a LocalDate as
		// its quoted horolog with 0 seconds.
		assertEquals("W $$X^Y(\"Er sagte \"\"Hallo\"\"\",5,2.5,1,\"\",\"58133,0\")",
				MumpsHelper.buildMumpsCall("W $$X^Y", "Er sagte \"Hallo\"", 5, 2.50, true, null, LocalDate.of(2000, 2, 29)));
		// With no arguments the call still gets empty parentheses.
		assertEquals("D A^B()", MumpsHelper.buildMumpsCall("D A^B"));
	}

	@Test
	void evaCharacterSetIsSwappedBothWays() {
		// ü becomes }, Ä becomes [, ß becomes ~ and § becomes @, and stringEVA2Java reverses each
		// swap.
		assertEquals("M}ller [rger ~ @1", MumpsHelper.stringJava2EVA("Müller Ärger ß §1"));
		assertEquals("Müller Ärger ß §1", MumpsHelper.stringEVA2Java("M}ller [rger ~ @1"));
		// This variant leaves @ as it is, so an e-mail address survives, while } still becomes ü.
		assertEquals("a@b.de Mü", MumpsHelper.stringEVA2JavaWithoutParagraph("a@b.de M}"));
	}
}
