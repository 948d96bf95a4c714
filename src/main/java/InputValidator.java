/**
 * @file InputValidator.java
 * Utility class for validating user input and application data.
 *
 * This class provides static helper methods used by the application
 * to determine whether certain values should be treated as blank,
 * empty, or containing only whitespace.
 *
 *
 */
public final class InputValidator {
	
	/**
	 * Determines whether a string value should be considered blank.
	 *
	 * A value is treated as blank if:
	 * - The value is null
	 * - The value equals the string "null" (case-insensitive)
	 * - The value contains only whitespace characters
	 *
	 * @param value the string value to validate.
	 *
	 * @return true if the value is blank or missing; false if the
	 *         value contains meaningful content.
	 */
	protected static final boolean isBlank(String value) {
		// The literal "null" in any letter case counts as blank, so text produced by stringifying
		// a null reference is treated like a real null; calling equalsIgnoreCase on the literal
		// keeps a null value from being dereferenced.
		boolean blank = value == null || "null".equalsIgnoreCase(value);
		// The !blank guard also stops trim() from running on a null value; for example "   " trims
		// to length 0 and becomes blank, while " a " stays non-blank.
		if (!blank && value.trim().length() == 0) {
			blank = true;
		}
		return blank;
	}
}
