/*
 * Replaces ${name} placeholders in a text with values from a Properties object, falling back to
 * Java system properties and then environment variables. resolvePlaceholders scans for each
 * prefix, uses findPlaceholderEnd to find its matching suffix across nested placeholders, and
 * resolves both the key and the found value recursively. A set of keys in progress detects cycles.
 * Unresolved placeholders are left in place by default.
 */
package callevio.codegen.common.util;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class PropertySubstitutionUtil {
	private Logger logger = Logger
			.getLogger(PropertySubstitutionUtil.class.getName());
	public static final String DEFAULT_PLACEHOLDER_PREFIX = "${";
	public static final String DEFAULT_PLACEHOLDER_SUFFIX = "}";
	public static final int SYSTEM_PROPERTIES_MODE_NEVER = 0;
	public static final int SYSTEM_PROPERTIES_MODE_FALLBACK = 1;
	public static final int SYSTEM_PROPERTIES_MODE_OVERRIDE = 2;
	public static final int URL_EVAL_MODE_NEVER = 0;
	public static final int URL_EVAL_MODE_FALLBACK = 1;
	public static final int URL_EVAL_MODE_OVERRIDE = 2;
	public static final int EXPRESSION_EVAL_MODE_NEVER = 0;
	public static final int EXPRESSION_EVAL_MODE_FALLBACK = 1;
	public static final int EXPRESSION_EVAL_MODE_OVERRIDE = 2;
	private String placeholderPrefix = DEFAULT_PLACEHOLDER_PREFIX;
	private String placeholderSuffix = DEFAULT_PLACEHOLDER_SUFFIX;
	/**
	 * Fallback: the given properties are consulted before system properties.
	 */
	private int systemPropertiesMode = SYSTEM_PROPERTIES_MODE_FALLBACK;
	private int urlEvalMode = URL_EVAL_MODE_NEVER;
	private int expressionEvalMode = EXPRESSION_EVAL_MODE_FALLBACK;
	/**
	 * When true, a key missing from the system properties is also looked up among environment
	 * variables.
	 */
	private boolean searchSystemEnvironment = true;
	
	/**
	 * When true, an unknown placeholder is kept as written; when false resolvePlaceholders throws
	 * RuntimeException.
	 */
	private boolean ignoreUnresolvablePlaceholders = true;
	private String fileUrlPrefix = "file:";

	public PropertySubstitutionUtil() {

	}

	public String substitute(Properties unMergedProperties,
			String templateContent) {
		return resolvePlaceholders(unMergedProperties, templateContent,
				new HashSet<String>());
	}

	public String getPlaceholderPrefix() {
		return placeholderPrefix;
	}

	public void setPlaceholderPrefix(String placeholderPrefix) {
		this.placeholderPrefix = placeholderPrefix;
	}

	public String getPlaceholderSuffix() {
		return placeholderSuffix;
	}

	public void setPlaceholderSuffix(String placeholderSuffix) {
		this.placeholderSuffix = placeholderSuffix;
	}

	public boolean isSearchSystemEnvironment() {
		return searchSystemEnvironment;
	}

	public void setSearchSystemEnvironment(boolean searchSystemEnvironment) {
		this.searchSystemEnvironment = searchSystemEnvironment;
	}

	public boolean isIgnoreUnresolvablePlaceholders() {
		return ignoreUnresolvablePlaceholders;
	}

	public void setIgnoreUnresolvablePlaceholders(
			boolean ignoreUnresolvablePlaceholders) {
		this.ignoreUnresolvablePlaceholders = ignoreUnresolvablePlaceholders;
	}

	/**
	 * Example: with PACKAGE=a.b, "package ${PACKAGE};" becomes "package a.b;". A value holding
	 * placeholders is resolved before it is inserted, and the scan resumes after the inserted
	 * text, so that text is not scanned twice.
	 */
	public String resolvePlaceholders(Properties properties, String text,
			Set<String> placeholdersSeenSet) {

		StringBuffer buf = new StringBuffer(text);
		int startIndex = text.indexOf(placeholderPrefix);

		while (startIndex != -1) {
			int endIndex = findPlaceholderEnd(buf, startIndex);
			if (endIndex != -1) {
				String placeholder = buf.substring(startIndex
						+ placeholderPrefix.length(), endIndex);
				// add fails when the key is already being resolved higher up: with A=${B} and
				// B=${A}, resolving ${A} adds A, its value adds B, and B's value meets A again.
				if (placeholdersSeenSet.add(placeholder)) {
					String seenKey = placeholder;
					// nested placeholders inside the key are resolved first
					placeholder = resolvePlaceholders(properties, placeholder,
							placeholdersSeenSet);
					// With X=1, the key DS_${X} has become DS_1 here, and DS_1 is what gets looked
					// up.
					String propValue = resolveValue(placeholder, properties,
							systemPropertiesMode, urlEvalMode,
							expressionEvalMode);
					if (propValue != null) {
						propValue = resolvePlaceholders(properties, propValue,
								placeholdersSeenSet);
						buf.replace(startIndex, endIndex
								+ placeholderSuffix.length(), propValue);
						startIndex = buf.indexOf(placeholderPrefix, startIndex
								+ propValue.length());
					} else {
						if (ignoreUnresolvablePlaceholders) {
							// Resuming after the suffix leaves the unresolved placeholder
							// untouched.
							startIndex = buf.indexOf(placeholderPrefix,
									endIndex + placeholderSuffix.length());
						} else {
							throw new RuntimeException("Could not resolve placeholder "
									+ placeholder + ".");
						}
					}
					// Removing the key as it was added, before nested placeholders were resolved,
					// lets the same placeholder appear again later in the text without counting as
					// a cycle.
					placeholdersSeenSet.remove(seenKey);
				} else {
					throw new RuntimeException("Circular placeholder reference "
							+ placeholder + " in property definitions.");
				}
			} else {
				// Without a matching suffix the rest of the text is left as it is.
				startIndex = -1;
			}
		}
		return buf.toString();
	}

	/**
	 * In fallback mode the given properties come first, then system properties; override mode
	 * checks the system before the properties.
	 */
	public String resolveValue(String placeholder, Properties properties,
			int systemPropertiesMode, int urlEvalMode,
			int expressionEvalMode) {
		String propVal = null;
		if (systemPropertiesMode == SYSTEM_PROPERTIES_MODE_OVERRIDE)
			propVal = resolveSystemProperty(placeholder);
		if (propVal == null)
			propVal = resolveFromProperties(placeholder, properties);
		if (propVal == null && systemPropertiesMode == SYSTEM_PROPERTIES_MODE_FALLBACK)
			propVal = resolveSystemProperty(placeholder);

		return propVal;
	}

	/**
	 * Any error from either lookup, such as a SecurityException, is swallowed and reported as
	 * null.
	 */
	public String resolveSystemProperty(String key) {
		try {
			String value = System.getProperty(key);
			if (value == null && searchSystemEnvironment) {
				value = System.getenv(key);
			}
			return value;

		} catch (Throwable ex) {
			/* ignore */
		}
		return null;
	}

	public String resolveFromProperties(String placeholder,
			Properties properties) {
		if (properties == null) {
			return null;
		}
		return properties.getProperty(placeholder);
	}

	/**
	 * Counts nested prefixes so each inner suffix closes its own placeholder: in "${a${b}c}" the
	 * suffix after b is skipped and the index of the last "}" is returned. Returns -1 when the
	 * prefix is never closed.
	 */
	public int findPlaceholderEnd(StringBuffer buf, int startIndex) {
		int index = startIndex + placeholderPrefix.length();
		int nestingDepth = 0;
		while (index < buf.length()) {
			if (substringMatch(buf, index, placeholderSuffix)) {
				if (nestingDepth > 0) {
					nestingDepth--;
					index += placeholderSuffix.length();
				} else {
					return index;
				}
			} else if (substringMatch(buf, index, placeholderPrefix)) {
				nestingDepth++;
				index += placeholderPrefix.length();
			} else {
				index++;
			}
		}

		return -1;
	}

	/**
	 * Returns false when the substring would run past the end; an empty substring always matches.
	 */
	public static boolean substringMatch(CharSequence str, int index,
			CharSequence substring) {
		for (int j = 0; j < substring.length(); j++) {
			int i = index + j;
			if (i >= str.length() || str.charAt(i) != substring.charAt(j))
				return false;
		}

		return true;
	}

}
