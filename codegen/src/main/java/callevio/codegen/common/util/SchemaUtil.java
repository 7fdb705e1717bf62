/*
 * Both readers return table names in the order found, and the XML reader walks its files in sorted
 * path order, so repeated runs give the same list. Each reader throws FileNotFoundException when
 * its location is not a folder or a file. Any parse or read failure propagates to the caller.
 */
package callevio.codegen.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the table names of a schema: every table element's name attribute in the .xml files of a
 * folder, or every name under "tables" in a JSON file.
 */
public class SchemaUtil {

	public static List<String> getTableNamesFromXMLFolder(String folder)
			throws ParserConfigurationException, SAXException, IOException {
		// listFiles returns null when the path is not a directory or cannot be read, which the
		// next check turns into an exception. The filter is case-sensitive and keeps only names
		// ending in .xml.
		File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			throw new FileNotFoundException(folder + " is not a folder");
		}
		// File sorts by abstract path name, so a.xml is read before b.xml whatever order the file
		// system lists them in.
		Arrays.sort(files);
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		List<String> tableNames = new ArrayList<String>();
		for (File file : files) {
			// getElementsByTagName matches table elements at any depth, in document order.
			NodeList tables = builder.parse(file).getElementsByTagName("table");
			for (int i = 0; i < tables.getLength(); i++) {
				tableNames.add(((Element) tables.item(i)).getAttribute("name"));
			}
		}
		return tableNames;
	}

	public static List<String> getTableInfoFromJSONSchema(String file) throws IOException {
		File schema = new File(file);
		if (!schema.isFile()) {
			throw new FileNotFoundException(file + " is not a file");
		}
		JsonNode root = new ObjectMapper().readTree(FileUtils.readFile(schema));
		List<String> tableNames = new ArrayList<String>();
		// When "tables" is absent, path returns a missing node that iterates as empty, so the
		// result is an empty list rather than an error.
		for (JsonNode table : root.path("tables")) {
			// getTextValue returns null when a table has no "name" or a non-text one, so the list
			// can hold nulls.
			tableNames.add(table.path("name").getTextValue());
		}
		return tableNames;
	}
}
