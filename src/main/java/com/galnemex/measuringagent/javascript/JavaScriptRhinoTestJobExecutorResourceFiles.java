/*
 * Gathers, once at construction, what each script engine of a test job receives: the source of
 * every .js file named in the test properties, and a JSON array of typed user input values. The
 * constructor reads the referenced resource files first, then the executing-script resource files,
 * and appends each library to one shared list. It then parses the optional user input fields file.
 * Any invalid name, absent library or unparsable input aborts construction with an exception, so
 * an instance only exists when all inputs were loaded, and the getters then hand out the filled
 * collections.
 */
package com.galnemex.measuringagent.javascript;

import com.galnemex.measuringagent.javascript.executor.JavaScriptRhinoTestException;
import com.galnemex.server.product.TestProperties;
import com.galnemex.server.product.TestPropertiesReferencedResourceFile;
import com.galnemex.server.product.TestjobProperties;
import com.galnemex.server.product.UserInputField;
import com.galnemex.server.product.UserInputFieldsFile;
import com.galnemex.server.utils.VerifyBasicInput;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.KeyValuePair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class JavaScriptRhinoTestJobExecutorResourceFiles
{
	/**
	 * Pairs of bare file name and UTF-8 source, in load order, with referenced files before
	 * executing-script files; a name listed in both lists is added twice.
	 */
	private final ArrayList<KeyValuePair<String,String>> javaScriptLibrariesList = new ArrayList<KeyValuePair<String,String>>();
	/**
	 * Stays empty when no user input fields file is configured; otherwise holds one object with
	 * label, name and value per field, in file order.
	 */
	private final JsonArray userInputFieldsArray = new JsonArray();
	
	// ==========================================================================
	public JavaScriptRhinoTestJobExecutorResourceFiles(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext)
	throws JavaScriptRhinoTestJobException, JavaScriptRhinoTestException, IOException
	{
		JavaScriptRhinoTestJobLogAdapterInterface mainLog = testJobExecutorContext.getMainLog();
		TestjobProperties testjobProperties = testJobExecutorContext.getTestjobProperties();
		TestProperties testProperties = testJobExecutorContext.getTestProperties();
		// Read Java Script libraries in order to make them available for the script engines: Load the libraries
		// from test directory into variable 'javaScriptLibrariesList'.
		for(TestPropertiesReferencedResourceFile referencedResourceFile : testProperties.getPropertyReferencedResourceFilesList())
		{
			final String referencedResourceFileName = referencedResourceFile.getFileName();
			// Every name is checked before any file access, even names that do not end in .js and
			// are then skipped; a failure is logged as FATAL and then thrown.
			if(VerifyBasicInput.verifyFileOrDirectoryName(referencedResourceFileName) == false)
			{
				mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_FATAL, "Illegal file name for referenced resource file : name '" + referencedResourceFileName);
				throw new JavaScriptRhinoTestJobException("Illegal file name for referenced resource file : name '" + referencedResourceFileName);
			}
			if(referencedResourceFileName.endsWith(".js"))
			{
				// It's a Java Script library, load from in test directory
				File executingScriptReferencedJavaScriptLibraryFile = new File(referencedResourceFileName);
				if(!executingScriptReferencedJavaScriptLibraryFile.exists())
				{
					mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_FATAL, "executingScriptReferencedJavaScriptLibraryFile not exist in test directory : name '" + executingScriptReferencedJavaScriptLibraryFile.getName());
					throw new JavaScriptRhinoTestJobException("executingScriptReferencedJavaScriptLibraryFile '" + executingScriptReferencedJavaScriptLibraryFile.getName() + "' not exist in test directory");
				}
				mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_DEBUG, "executingScriptReferencedJavaScriptLibraryFile : name '" + executingScriptReferencedJavaScriptLibraryFile.getName() + "'");
				String librarySourceCode = FileUtils.readFileToString(executingScriptReferencedJavaScriptLibraryFile, StandardCharsets.UTF_8);
				// getName() keeps only the last path element, so the key is the bare file name.
				KeyValuePair<String,String> javaScriptLibraryKeyValuePair = new KeyValuePair<String,String>(executingScriptReferencedJavaScriptLibraryFile.getName(), librarySourceCode);
				javaScriptLibrariesList.add(javaScriptLibraryKeyValuePair);
			}
		}
	
		// Same validation and loading as the loop above, applied to the executing-script resource
		// names; these entries land after the referenced libraries.
		for(String executingScriptResourceFileName : testProperties.getExecutingScriptResourceFileList())
		{
			if(VerifyBasicInput.verifyFileOrDirectoryName(executingScriptResourceFileName) == false)
			{
				mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_FATAL, "Illegal file name for executingScriptResourceJavaScriptLibraryFile : name '" + executingScriptResourceFileName);
				throw new JavaScriptRhinoTestJobException("Illegal file name for executingScriptResourceJavaScriptLibraryFile : name '" + executingScriptResourceFileName);
			}
			if(executingScriptResourceFileName.endsWith(".js"))
			{
				// It's a Java Script library, load from in test directory
				File executingScriptResourceJavaScriptLibraryFile = new File(executingScriptResourceFileName);
				if(!executingScriptResourceJavaScriptLibraryFile.exists())
				{
					mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_FATAL, "executingScriptResourceJavaScriptLibraryFile not exist in test directory : name '" + executingScriptResourceJavaScriptLibraryFile.getName());
					throw new JavaScriptRhinoTestJobException("executingScriptResourceJavaScriptLibraryFile '" + executingScriptResourceJavaScriptLibraryFile.getName() + "' not exist in test directory");
				}
				mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_DEBUG, "executingScriptResourceJavaScriptLibraryFile : name '" + executingScriptResourceJavaScriptLibraryFile.getName() + "'");
				String librarySourceCode = FileUtils.readFileToString(executingScriptResourceJavaScriptLibraryFile, StandardCharsets.UTF_8);
				KeyValuePair<String,String> javaScriptLibraryKeyValuePair = new KeyValuePair<String,String>(executingScriptResourceJavaScriptLibraryFile.getName(), librarySourceCode);
				javaScriptLibrariesList.add(javaScriptLibraryKeyValuePair);
			}
		}
		
		// Parse user input fields and return them as JsonArray to script engines
		final String userInputFieldsFileName = testjobProperties.getProperty("userInputFieldsFileName", "").trim();
		if(userInputFieldsFileName.length() > 0)
		{
			if(!VerifyBasicInput.verifyFileOrDirectoryName(userInputFieldsFileName))
			{
				throw new JavaScriptRhinoTestException("Illegal user input fields file name'" + userInputFieldsFileName + "'");
			}
			// Unlike the libraries, this path is built explicitly from the test subdirectory.
			File f = new File(JavaScriptRhinoTestJobExecutor.getTestjobTestSubDirectory().getPath() + File.separator + userInputFieldsFileName);
			try
			{
				// Read file with user input fields
				UserInputFieldsFile userInputFieldsFile = new UserInputFieldsFile(f);
				// Create JsonArray with all user input fields in the correct types
				for(UserInputField userInputField : userInputFieldsFile.getUserInputFieldList())
				{
					JsonObject userInputFieldObject = new JsonObject();
					userInputFieldObject.add("label", userInputField.getLabel());
					userInputFieldObject.add("name", userInputField.getVariableName());
					// The declared input type selects the JSON value type; any type other than the
					// four handled ones throws.
					switch(userInputField.getInputType())
					{
						case "string":
							userInputFieldObject.add("value", userInputField.getCurrentValue());
							break;
						case "integer":
							// Example: " 42 " trims to "42" and becomes the long 42; a non-numeric
							// value throws NumberFormatException, which is caught below.
							userInputFieldObject.add("value", Long.parseLong(userInputField.getCurrentValue().trim()));
							break;
						case "real":
							// Parsed as float, so "3.5" becomes 3.5 and digits beyond float
							// precision are rounded.
							userInputFieldObject.add("value", Float.parseFloat(userInputField.getCurrentValue().trim()));
							break;
						case "boolean":
							// Only "true" in any letter case yields true; "yes" or "1" yield
							// false.
							boolean isTrue = userInputField.getCurrentValue().trim().equalsIgnoreCase("true");
							userInputFieldObject.add("value", isTrue);
							break;
						default:
							throw new JavaScriptRhinoTestException("Invalid input type in user input fields file '" + f.getName() + "'");
					}
					userInputFieldsArray.add(userInputFieldObject);
				}
			}
			catch(Exception ex)
			{
				// Every failure inside the try, including the invalid-type exception from the
				// default case, is rewrapped with the file name, so callers see one exception type
				// for a bad file.
				throw new JavaScriptRhinoTestException("Failed to parse user input fields file '" + f.getName() + "'", ex);
			}
			// Logged only after the whole file parsed without error.
			mainLog.message(JavaScriptRhinoTestJobLogAdapterInterface.LOG_INFO, "Read user input fields from file '" + f.getName() + "'");
		}
	}
	
	// ==========================================================================
	public ArrayList<KeyValuePair<String,String>> getJavaScriptLibrariesList()
	{
		// Returns the field itself, so changes made by one caller are seen by later callers.
		return javaScriptLibrariesList;
	}
	
	public JsonArray getUserInputFieldsArray()
	{
		return userInputFieldsArray;
	}
}
