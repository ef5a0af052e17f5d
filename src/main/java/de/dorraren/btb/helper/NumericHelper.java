/*
 * Converts between numbers and strings, returning a caller's default on bad input, and builds
 * fixed-width sort keys from outline numbers such as "1.2".
 */
package de.dorraren.btb.helper;

public class NumericHelper {

	/**
	 * Null, blank, non-numeric or out-of-range input all return def.
	 */
	public static int IntFromString(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch(Exception ex) {
			return def;
		}
	}
	
	public static String IntToString(int i) {
		return Integer.toString(i);
	}
	
	/**
	 * Left-pads with zeros: 7 with 3 digits gives "007", and a longer result is returned
	 * unchanged.
	 */
	public static String IntToString(int i, int digits) {
		String s = IntToString(i);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}
	
	public static double DoubleFromString(String s, double def) {
		try {
			return Double.parseDouble(s);
		} catch(Exception ex) {
			return def;
		}
	}
	
	public static String DoubleToString(double d) {
		// NaN becomes an empty string, which DoubleFromString reads back as its default.
		if (Double.isNaN(d)) return "";
		else return Double.toString(d);
	}
	
	/**
	 * Example with "1.2 Intro", maxval 3 and totalmaxdigits 2: splitat is 3 and the text is
	 * "Intro". The groups "1" and "2" are padded to "01" and "02", giving "0102", which is then
	 * right-padded to "010200". Groups longer than totalmaxdigits are kept whole, not cut.
	 */
	public static String[] GetSortNrAndText(String sNumberWithText, int maxval, int totalmaxdigits) {
		String[] res = new String[2];
		
		// splitat: index of the first char that is not part of the number, or the length for a bare
		// number; textStart skips one separating blank
		int splitat = sNumberWithText.length();
		int textStart = splitat;
		for (int i = 0; i < sNumberWithText.length(); i++) {
			char ch = sNumberWithText.charAt(i);
			if (!Character.isDigit(ch) && (ch != '?') && (ch != '.')) {
				splitat = i;
				textStart = ch == ' ' ? i + 1 : i;
				break;
			}
		}
		
		String text = textStart < sNumberWithText.length() ? sNumberWithText.substring(textStart) : "";
		
		String s = "";
		String sDigit = "";
		for (int i = 0; i <= splitat; i++) {
			// The blank is only read when i equals splitat at the end of the string, where it
			// flushes the last group and is never appended.
			char ch = i < sNumberWithText.length() ? sNumberWithText.charAt(i) : ' ';
			if (ch == '.' || i == splitat) {
				for (int j = totalmaxdigits - sDigit.length(); j > 0; j--) {
					s += "0";
				}
				s += sDigit;
				sDigit = "";
			} else {
				sDigit += ch;
			}
		}
		
		// Right-padding makes "1" ("010000") sort before "1.2" ("010200") when both keys have the
		// same width.
		for (int i = s.length(); i < maxval * totalmaxdigits; i++) {
			s += "0";
		}

		res[0] = s;
		res[1] = text;
		
		return res;
	}
	
}
