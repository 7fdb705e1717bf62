/*
 * These tests pin down how PropertySubstitutionUtil.substitute resolves ${...} placeholders. A
 * value is looked up in the given properties first and then in system properties. Placeholders
 * inside values and inside other placeholders are resolved, unknown ones are left as written, and
 * a cycle throws.
 */
package callevio.codegen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertySubstitutionUtilTest {
	private final PropertySubstitutionUtil util = new PropertySubstitutionUtil();

	/**
	 * Arguments alternate between key and value, so an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Properties props(String... keyValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return properties;
	}

	@Test
	void resolvesFromPropertiesThenSystemProperties() {
		// The prefixed key avoids clashing with real system properties, and clearing it in finally
		// keeps it from leaking into other tests.
		System.setProperty("substitutionTest.sys", "fromSystem");
		try {
			assertEquals("package a.b; fromSystem", util.substitute(props("PKG", "a.b"),
					"package ${PKG}; ${substitutionTest.sys}"));
		} finally {
			System.clearProperty("substitutionTest.sys");
		}
	}

	@Test
	void resolvesPlaceholdersInsideValues() {
		// Resolution traced: ${A} gives ${B}x, then ${B} gives y, so the result is yx.
		assertEquals("[yx]", util.substitute(props("A", "${B}x", "B", "y"), "[${A}]"));
	}

	@Test
	void leavesUnresolvablePlaceholders() {
		assertEquals("x ${substitutionTest.unknown} y", util.substitute(props(), "x ${substitutionTest.unknown} y"));
	}

	@Test
	void throwsOnCircularReference() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> util.substitute(props("A", "${B}", "B", "${A}"), "${A}"));
		// The message names A, the key at which the cycle is detected.
		assertEquals("Circular placeholder reference A in property definitions.", e.getMessage());
	}

	@Test
	void resolvesRepeatedNestedPlaceholder() {
		// The inner ${b} resolves first to x, which turns the outer placeholder into ${ax} and
		// gives 1. The second occurrence checks that a placeholder already resolved once can be
		// resolved again.
		assertEquals("1 and 1", util.substitute(props("b", "x", "ax", "1"), "${a${b}} and ${a${b}}"));
	}
}
