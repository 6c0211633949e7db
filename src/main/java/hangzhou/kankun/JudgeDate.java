/*
 * Returns true when the start of date parses under pattern with leniency off, so a month of 13
 * fails. Trailing text after a valid date is not checked.
 */
package hangzhou.kankun;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class JudgeDate {
	public static boolean isDate(String date, String pattern) {
		SimpleDateFormat fmt = new SimpleDateFormat(pattern);
		fmt.setLenient(false);
		try {
			fmt.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
