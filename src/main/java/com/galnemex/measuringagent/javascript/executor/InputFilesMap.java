/*
 * Builds one token reader per input file from a job configuration and serves the next line of
 * tokens by file name. The constructor reads the inputFileSettingsArray entries, resolves each
 * file under the test job's subdirectory and loads it at once, so a missing or unreadable file
 * fails construction with an IOException. All map access is serialized on the map itself.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutor;
import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;
import com.galnemex.server.javascriptrhino.InputFileSettings;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.eclipsesource.json.Json;

public class InputFilesMap
{
   private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
   private final HashMap<String, InputFilesMapElement> inputFilesMap = new HashMap<>();


   public InputFilesMap(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, JsonObject jsonConfigObject) throws IOException
   {
      this.testJobExecutorContext = testJobExecutorContext;

      JsonArray inputFileSettingsArray = jsonConfigObject.get("inputFileSettingsArray").asArray();
      for (JsonValue jsonValue : inputFileSettingsArray)
      {
         // Each element is printed and parsed again, so InputFileSettings works on a separate copy
         // of the object.
         com.eclipsesource.json.JsonObject o = Json.parse(jsonValue.asObject().toString()).asObject();
         InputFileSettings inputFileSettings = new InputFileSettings(o);

         addInputFile(inputFileSettings.getFileName(), inputFileSettings);
         testJobExecutorContext.getMainLog().message(7, "input file '" + inputFileSettings.getFileName() + "' defined");
      }
   }


   private void addInputFile(String fileName, InputFileSettings inputFileSettings) throws IOException
   {
      File inputFile = new File(JavaScriptRhinoTestJobExecutor.getTestjobTestSubDirectory().getPath() + File.separator + fileName);

      InputFilesMapElement mapElement = new InputFilesMapElement(inputFile,
                                                                inputFileSettings.getTokenDelimiter(),
                                                                inputFileSettings.getCommentTag(),
                                                                inputFileSettings.isCyclicRead(),
                                                                inputFileSettings.isRandomizeLines(),
                                                                inputFileSettings.isTrimValues(),
                                                                inputFileSettings.isRemoveDoubleQuotes());
      synchronized (inputFilesMap)
      {
         // Keyed by the last path component only: a file named data/users.csv is stored as
         // users.csv, and a later file with the same last name replaces the earlier one.
         inputFilesMap.put(inputFile.getName(), mapElement);
      }
   }


   public List<String> getInputFileNamesList()
   {
      synchronized (inputFilesMap)
      {
         // Returns a copy so callers can iterate without the lock; HashMap gives no fixed order.
         return new ArrayList<>(inputFilesMap.keySet());
      }
   }


   public String[] getNextLineTokens(String fileName) throws JavaScriptRhinoTestException
   {
      // The lock is held for the whole read, so token reads from different files also run one at a
      // time.
      synchronized (inputFilesMap)
      {
         if (!inputFilesMap.containsKey(fileName))
         {
            // Lookup uses the stored key, so a name that included directories in the settings is
            // not found here.
            throw new JavaScriptRhinoTestException("Undefined input file '" + fileName + "'");
         }

         return inputFilesMap.get(fileName).getNextLineTokens();
      }
   }

}
