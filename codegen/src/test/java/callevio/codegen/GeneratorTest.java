/*
 * These tests drive Generator.main end to end through a properties file written into a temporary
 * folder, then read the generated sources and compile all of them with the system Java compiler.
 * The last test calls the two SchemaUtil readers directly with locations that do not exist.
 */
package callevio.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import callevio.codegen.common.util.SchemaUtil;

class GeneratorTest {
	/**
	 * JUnit gives each test a fresh folder, which holds the schema, the properties, the generated
	 * sources and the compiled classes.
	 */
	@TempDir
	Path dir;

	/**
	 * pkg is the package the test expects the generator to use, and its folder is derived from it,
	 * e.g. com.acme.sales becomes out/com/acme/sales. The method returns that folder only after
	 * the package check and the compile both pass.
	 */
	private Path generate(String schemaType, Path schemaLocation, String extra, String pkg) throws IOException {
		Path props = Files.writeString(dir.resolve("gen.properties"), "SCHEMA_TYPE=" + schemaType
				+ "\nSCHEMA_LOCATION=" + schemaLocation + "\nDATASOURCE=Sales\nPATHTOWRITE="
				+ dir.resolve("out") + "\n" + extra);
		Generator.main(new String[] { props.toString() });
		Path out = dir.resolve("out").resolve(pkg.replace('.', '/'));
		assertTrue(Files.readString(out.resolve("connection/ConnectionHelper.java"))
				.startsWith("package " + pkg + ".connection;"));
		String[] sources;
		// Files.walk keeps directory handles open until its stream is closed, hence the
		// try-with-resources.
		try (Stream<Path> files = Files.walk(dir.resolve("out"))) {
			sources = files.filter(Files::isRegularFile).map(Path::toString).toArray(String[]::new);
		}
		// Classes are written to a separate folder outside out, so they are not picked up as
		// sources.
		String[] javacArgs = Stream.concat(Stream.of("-d", dir.resolve("classes").toString()), Stream.of(sources))
				.toArray(String[]::new);
		// The compiler's run returns 0 only when every generated file compiles. The null streams
		// make it use the standard input, output and error.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs));
		return out;
	}

	@Test
	void generatesFromXmlSchemaFolder() throws IOException {
		Path schema = Files.createDirectory(dir.resolve("schema"));
		// b.xml is written before a.xml, so the order checked below can only come from
		// SchemaUtil's sorting. notes.txt checks that only .xml files are read.
		Files.writeString(schema.resolve("b.xml"), "<schema><table name=\"Invoices\"/></schema>");
		Files.writeString(schema.resolve("a.xml"),
				"<schema><table name=\"Orders\"/><table name=\"Customers\"/></schema>");
		Files.writeString(schema.resolve("notes.txt"), "<schema><table name=\"Ignored\"/></schema>");
		// The test expects BASEPACKAGE com.acme together with DATASOURCE Sales to yield the
		// package com.acme.sales.
		Path out = generate("XML", schema, "BASEPACKAGE=com.acme\n", "com.acme.sales");
		assertTrue(Files.readString(out.resolve("dataprocessor/InvoicesDataProcessor.java"))
				.contains("package com.acme.sales.dataprocessor;\n\npublic class InvoicesDataProcessor {"));
		assertFalse(Files.exists(out.resolve("dataprocessor/IgnoredDataProcessor.java")));
		String composite = Files.readString(out.resolve("CompositeDataProcessor.java"));
		assertTrue(composite.startsWith("package com.acme.sales;"));
		// The expected order is Orders and Customers, as they appear in a.xml, followed by
		// Invoices from b.xml.
		assertTrue(composite.contains("import com.acme.sales.dataprocessor.OrdersDataProcessor;\n"
				+ "import com.acme.sales.dataprocessor.CustomersDataProcessor;\n"
				+ "import com.acme.sales.dataprocessor.InvoicesDataProcessor;\n"));
		// Map keys are the table names in upper case, e.g. Orders becomes "ORDERS".
		assertTrue(composite.contains("reqBuilders.put(\"ORDERS\", new OrdersDataProcessor());\n"
				+ "reqBuilders.put(\"CUSTOMERS\", new CustomersDataProcessor());\n"
				+ "reqBuilders.put(\"INVOICES\", new InvoicesDataProcessor());\n"));
		assertTrue(composite.contains("initSchemaFromXML(schemaLocation);"));
	}

	@Test
	void generatesFromJsonSchemaFile() throws IOException {
		Path schema = Files.writeString(dir.resolve("schema.json"),
				"{\"tables\": [{\"name\": \"Orders\"},\n {\"name\": \"Customers\"}]}\n/* tables */");
		// The spaces around the lower-case " json " test that the schema type is matched loosely.
		// With no BASEPACKAGE, the test expects the package callevio.codegen.datasource.
		Path out = generate(" json ", schema, "SCHEMA_CODE=\n", "callevio.codegen.datasource");
		assertTrue(Files.exists(out.resolve("dataprocessor/OrdersDataProcessor.java")));
		assertTrue(Files.exists(out.resolve("dataprocessor/CustomersDataProcessor.java")));
		String composite = Files.readString(out.resolve("CompositeDataProcessor.java"));
		assertTrue(composite.contains("import callevio.codegen.datasource.dataprocessor.CustomersDataProcessor;"));
		assertTrue(composite.contains("reqBuilders.put(\"CUSTOMERS\", new CustomersDataProcessor());"));
		assertFalse(composite.contains("initSchemaFromXML(schemaLocation);"));
	}

	@Test
	void schemaReadersReportMissingLocations() {
		assertThrows(FileNotFoundException.class,
				() -> SchemaUtil.getTableNamesFromXMLFolder(dir.resolve("missing").toString()));
		assertThrows(FileNotFoundException.class,
				() -> SchemaUtil.getTableInfoFromJSONSchema(dir.resolve("missing.json").toString()));
	}
}
