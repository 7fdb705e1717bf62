/*
 * Generates Java source files from text templates for the tables named in a schema. main reads a
 * properties file named by the first argument. generate then loads the template list from the
 * classpath resource templateConfig.json and the table names from SCHEMA_LOCATION, in that order,
 * before looping over the templates. Each pass writes PACKAGE, DSNAME and other keys into one
 * shared Properties object, so a template also sees every key put by earlier passes. Templates are
 * read from the templates resource folder, filled in by PropertySubstitutionUtil and written under
 * PATHTOWRITE by FileUtils.
 */
package callevio.codegen;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import callevio.codegen.common.util.FileUtils;
import callevio.codegen.common.util.IOUtils;
import callevio.codegen.common.util.PropertySubstitutionUtil;
import callevio.codegen.common.util.SchemaUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.xml.sax.SAXException;

public class Generator {
	/**
	 * Property naming the output root folder; writeGeneratedFile falls back to generatedSrc/ when
	 * it is absent.
	 */
	private static final String pathToWriteKey = "PATHTOWRITE";
	private static final Logger logger = Logger
			.getLogger(Generator.class.getName());
	/**
	 * Set by loadSchema from SCHEMA_LOCATION and SCHEMA_TYPE; both must be non-empty or the
	 * process exits.
	 */
	private static String _schemaLocation;
	private static String _schemaType;

	/**
	 * One entry of templateConfig.json: the template resource name, the output file name, and the
	 * slash-separated folder path that also becomes the package.
	 */
	static class TemplateConfig {

		private String templateName;
		private String classFileName;
		private String packagePath;

		public TemplateConfig() {
		}

		public TemplateConfig(String templateName, String classFileName,
				String packagePath) {
			this.templateName = templateName;
			this.classFileName = classFileName;
			this.packagePath = packagePath;
		}

		public String getTemplateName() {
			return templateName;
		}

		public void setTemplateName(String templateName) {
			this.templateName = templateName;
		}

		public String getClassFileName() {
			return classFileName;
		}

		public void setClassFileName(String classFileName) {
			this.classFileName = classFileName;
		}

		public String getPackagePath() {
			return packagePath;
		}

		public void setPackagePath(String packagePath) {
			this.packagePath = packagePath;
		}
	}

	/**
	 * Starts empty and is replaced by loadTemplateConfigs, so generate renders nothing unless that
	 * load ran first.
	 */
	private List<TemplateConfig> templateConfigs = new ArrayList<TemplateConfig>();
	/**
	 * Replaced by loadSchema; the names are read by generateDataProcessors, buildImportStatements
	 * and buildRegisterStatements.
	 */
	private List<String> tableNames = new ArrayList<String>();
	public PropertySubstitutionUtil substitutionUtil = new PropertySubstitutionUtil();

	public Generator() {
		logger.setLevel(Level.ALL);
	}

	public static void main(String args[]) {
		Properties properties = loadProperties(args);
		Generator generator = new Generator();
		generator.generate(properties);
	}

	/**
	 * With no argument the usage message is logged and the process exits with status 1. A missing
	 * or unreadable file only logs a warning and returns empty properties, and generate then exits
	 * once it reaches loadSchema because SCHEMA_LOCATION is absent.
	 */
	private static Properties loadProperties(String[] args) {
		if (args.length < 1) {
			printUsage();
			System.exit(1);
		}
		String propfileName = args[0];
		Properties properties = new Properties();
		try {
			try (FileReader reader = new FileReader(propfileName)) {
				properties.load(reader);
			}
		} catch (FileNotFoundException fnfe) {
			logger.warning(fnfe.getMessage());
		} catch (IOException ioe) {
			logger.warning(ioe.getMessage());
		}
		return properties;
	}

	private static void printUsage() {
		logger.severe("Please provide the input file path");
	}

	private final void generate(Properties prop) {
		loadTemplateConfigs();
		loadSchema(prop);
		System.out.println("Generating IP source code" + " \n");

		for (TemplateConfig conf : templateConfigs) {
			String templateName = conf.getTemplateName();
			String classFileName = conf.getClassFileName();
			String packagePath = conf.getPackagePath();
			if (prop.get("BASEPACKAGE") != null) {
				String basePackage = prop.get("BASEPACKAGE").toString().replace(".", "/");
				// Maps the configured path onto the target package. For example, BASEPACKAGE "a.b"
				// with DATASOURCE "Sales" turns "callevio/codegen/datasource/dataprocessor" into
				// "a/b/sales/dataprocessor". DATASOURCE must be set whenever BASEPACKAGE is.
				packagePath = packagePath.replace("callevio/codegen", basePackage).replace("datasource", prop.get("DATASOURCE").toString().toLowerCase());
			}
			// Templates declare ${PACKAGE}, the package of the folder they are written to.
			prop.put("PACKAGE", packagePath.replace("/", "."));
			// DATASOURCE is required for every template, not only with BASEPACKAGE; without it the
			// cast yields null and toLowerCase throws NullPointerException.
			prop.put("DSNAME", ((String) prop.get("DATASOURCE")).toLowerCase());
			// The data processor template is rendered once per table; the composite template first
			// gets IMPORT_STMT and REGISTER_DATAPROCESSOR built from the same table list; any
			// other template is rendered once.
			if (templateName.equals("XXX_DataProcessor.txt")) {
				generateDataProcessors(prop, packagePath, templateName,classFileName);
			} else if (templateName.equals("CompositeDataProcessor.txt")) {
				setupCompositeProcessor(prop, packagePath, templateName,classFileName);
				generateFromTemplate(prop, packagePath, templateName, classFileName);
			} else {
				generateFromTemplate(prop, packagePath, templateName,classFileName);
			}

		}
		System.out.println("\n" + "IP source code generation completed!" + " \n");
	}

	private final void setupCompositeProcessor(Properties prop,
			String packagePath, String template, String classFileName) {
		prop.put("IMPORT_STMT", buildImportStatements(prop));
		prop.put("REGISTER_DATAPROCESSOR", buildRegisterStatements());

	}

	/**
	 * Builds one map registration line per table; the key is upper-cased but the class name keeps
	 * its case, so " orders" gives reqBuilders.put("ORDERS", new ordersDataProcessor());.
	 */
	private final String buildRegisterStatements() {
		StringBuffer statements = new StringBuffer();
		for (String tName : tableNames) {
			statements
					.append("reqBuilders.put(" + "\"" + tName.trim().toUpperCase() + "\""
							+ ", new " + tName.trim() + "DataProcessor());\n");
		}
		return statements.toString();
	}

	private final String buildImportStatements(Properties prop) {
		StringBuffer statements = new StringBuffer();
		for (String tName : tableNames) {
			// The data processors sit in the composite's own PACKAGE, under dataprocessor. With
			// BASEPACKAGE "a.b" and DATASOURCE "Sales" this emits import
			// a.b.sales.dataprocessor.OrdersDataProcessor;
			statements
					.append("import " + prop.get("PACKAGE")
							+ ".dataprocessor." + tName.trim()
							+ "DataProcessor;\n");
		}
		return statements.toString();
	}

	/**
	 * Any failure here logs and exits, so generate only goes on with a loaded table list.
	 */
	private final void loadSchema(Properties prop) {
		_schemaLocation = (String) prop.get("SCHEMA_LOCATION");
		_schemaType = (String) prop.get("SCHEMA_TYPE");
		if (_schemaLocation == null || _schemaLocation.length() <= 0
				|| _schemaType == null || _schemaType.length() <= 0) {
			logger.severe("Schema information missing.");
			System.exit(1);
		}

		// The type is matched after trimming and ignoring case, so " xml" selects the XML branch.
		if (_schemaType.trim().equalsIgnoreCase("XML")) {
			try {
				tableNames = SchemaUtil
						.getTableNamesFromXMLFolder(_schemaLocation);
			} catch (ParserConfigurationException pce) {
				logger.severe(pce.getMessage());
				System.exit(-1);
			} catch (SAXException se) {
				logger.severe(se.getMessage());
				System.exit(-1);
			} catch (IOException ioe) {
				logger.severe(ioe.getMessage());
				System.exit(-1);
			}
			// With JSON the ${SCHEMA_CODE} placeholder stays in the output as written, unless a
			// system property or environment variable of that name exists.
			prop.put("SCHEMA_CODE", "initSchemaFromXML(schemaLocation);\n");
		} else if (_schemaType.trim().equalsIgnoreCase("JSON")) {
			// Only the XML branch sets SCHEMA_CODE. A failure here is logged and exits, as for XML.
			try {
				tableNames = SchemaUtil
						.getTableInfoFromJSONSchema(_schemaLocation);
			} catch (IOException e) {
				logger.severe(e.getMessage());
				System.exit(-1);
			}
		} else {
			logger.severe("SCHEMA_TYPE should be XML or JSON");
			System.exit(1);
		}
	}

	/**
	 * XXX is overwritten for each table, so ${XXX} names the current table; it keeps the last
	 * table's name for templates rendered afterwards.
	 */
	private final void generateDataProcessors(Properties prop,
			String packagePath, String templateName, String classFileName) {
		for (String tName : tableNames) {
			prop.put("XXX", tName.trim());
			// For example, " Orders" + "DataProcessor.java" gives "OrdersDataProcessor.java".
			String clsFileName = tName.trim() + classFileName;
			generateFromTemplate(prop, packagePath, templateName, clsFileName);
		}
	}

	private final void generateFromTemplate(Properties prop,
			String packagePath, String templateName, String classFileName) {
		// For example, an empty template name with output "Foo.java" reads templates/Foo.txt.
		if (templateName.equals(""))
			templateName = classFileName.replace(".java", ".txt");
		// The path has no leading slash, so it resolves relative to the callevio/codegen package. A
		// missing template is logged and skipped.
		InputStream is = Generator.class.getResourceAsStream("templates/"
				+ templateName);
		String template = null;
		try {
			if (is != null) {
				template = IOUtils.toString(is);
				writeGeneratedFile(prop, template, classFileName, packagePath);
			} else {
				logger.info("No template found :: " + templateName);
			}
		} catch (IOException ioe) {
			logger.severe("Could not read the template file:: " + templateName);
			logger.severe(ioe.getMessage());
		}
	}

	private final void writeGeneratedFile(Properties externalVars,
			String template, String classFileName, String packagePath) {
		// With its default settings the util fills placeholders from the shared properties, then
		// system properties, then environment variables, and leaves unknown ones as written.
		String content = substitutionUtil.substitute(externalVars, template);
		// Example: PATHTOWRITE "out" becomes "out/", so with packagePath "a/b/sales" the file goes
		// to out/a/b/sales/.
		String pathToWriteStr = externalVars.getProperty(pathToWriteKey);
		if(pathToWriteStr == null) {
			pathToWriteStr = "generatedSrc/";
		} else if(!pathToWriteStr.endsWith("/")) {
			pathToWriteStr += "/";
		}
		String pathToWrite = pathToWriteStr + packagePath;
		FileUtils.writeToFile(pathToWrite, classFileName, content);
		System.out.println(" Generated :: " + pathToWrite + "/" + classFileName);
	}

	private final void loadTemplateConfigs() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Expects a JSON array of objects with templateName, classFileName and packagePath.
			// Jackson needs the no-arg constructor and setters. A failure is logged and exits.
			TemplateConfig configs[] = mapper.readValue(
					Generator.class.getResourceAsStream("templateConfig.json"),
					TemplateConfig[].class);
			// Templates are then rendered in the order they are listed in the JSON array.
			templateConfigs = Arrays.asList(configs);
		} catch (IOException e1) {
			logger.severe(e1.getMessage());
			System.exit(-1);
		}
	}

}
