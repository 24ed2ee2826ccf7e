package io.bradador.commons.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's string utilities: commons-lang3's, plus the splitting that the steps use.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	/**
	 * Splits on the separator, trims each token and drops the empty ones.
	 */
	public static List<String> splitAndTrim(String text, String separator) {
		List<String> tokens = new ArrayList<>();
		for (String token: split(text, separator)) {
			if (isNotBlank(token))
				tokens.add(token.trim());
		}
		return tokens;
	}

}
