/*
 * Refers to a plugin resource file by project id, test plan id and file name, and carries display
 * data about that file that is set later. The file name is validated once and then fixed, while
 * the ids can be changed or reset to -1. setTransientData fills in existence, names and hash;
 * toJsonObject writes them only when asked, and the JsonObject constructor never reads them, so
 * they are lost on a JSON round trip.
 */
package com.galnemex.server.httpsession.plugins;

import com.galnemex.server.utils.VerifyBasicInput;

import com.eclipsesource.json.JsonObject;

public class PluginResourceFile
{
  /**
   * -1 is the value the clear methods use for "no id"; both constructors overwrite these starting
   * values.
   */
  private long projectId = -1;
  private long testplanId = 1;
  private final String fileName;
  private boolean fileExists = false; // transient data
  private String projectName = "";    // transient data
  private String testplanName = "";   // transient data
  /**
   * The transient fields keep false, empty names and a -1 hash until setTransientData is called.
   */
  private int fileHash = -1;          // transient data

  public PluginResourceFile(long projectId, long testplanId, String fileName) throws IllegalArgumentException
  {
    if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false)
    {
      throw new IllegalArgumentException("Invalid file name");
    }
    this.projectId = projectId;
    this.testplanId = testplanId;
    this.fileName = fileName;
  }


  public PluginResourceFile(JsonObject o) throws IllegalArgumentException
  {
    o.getString("productVersion", "");
    // Missing ids become -1, the same value that clearProjectId and clearTestplanId set.
    this.projectId = o.getLong("projectId", -1);
    this.testplanId = o.getLong("testplanId", -1);
    // A missing fileName becomes the empty string and is then passed to the same file name check
    // as in the other constructor.
    this.fileName = o.getString("fileName", "");

    if (VerifyBasicInput.verifyFileOrDirectoryName(fileName) == false)
    {
      throw new IllegalArgumentException("Invalid file name");
    }
  }


  public void clearProjectId()
  {
    this.projectId = -1;
  }


  public void setProjectId(long projectId)
  {
    this.projectId = projectId;
  }


  public long getProjectId()
  {
    return this.projectId;
  }


  public void clearTestplanId()
  {
    this.testplanId = -1;
  }


  public void setTestplanId(long testplanId)
  {
    this.testplanId = testplanId;
  }


  public long getTestplanId()
  {
    return this.testplanId;
  }


  public String getFileName()
  {
    return this.fileName;
  }


  public void setTransientData(boolean fileExists, String projectName, String testplanName, int fileHash)
  {
    this.fileExists = fileExists;
    this.projectName = projectName;
    this.testplanName = testplanName;
    this.fileHash = fileHash;
  }


  /**
   * With includeTransientData false the result holds only the keys the JsonObject constructor
   * reads; with true it adds the four display fields.
   */
  public JsonObject toJsonObject(boolean includeTransientData)
  {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("productVersion", "4.8.66");
    jsonObject.add("projectId", this.projectId);
    jsonObject.add("testplanId", this.testplanId);
    jsonObject.add("fileName", this.fileName);

    if (includeTransientData == true)
    {
      jsonObject.add("fileExists", this.fileExists);
      jsonObject.add("projectName", this.projectName);
      jsonObject.add("testplanName", this.testplanName);
      jsonObject.add("fileHash", this.fileHash);
    }
    return jsonObject;
  }


  /**
   * Prints only the ids and the file name; the transient data is not printed.
   */
  public void dumpToStdout()
  {
    System.out.println("--- vvv --- " + getClass().getSimpleName() + " --- vvv ---");
    System.out.println("projectId = " + projectId);
    System.out.println("testplanId = " + testplanId);
    System.out.println("fileName = " + fileName);
    System.out.println("--- ^^^ --- " + getClass().getSimpleName() + " --- ^^^ ---");
  }
}
