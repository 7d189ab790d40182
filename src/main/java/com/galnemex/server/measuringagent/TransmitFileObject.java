package com.galnemex.server.measuringagent;

import com.galnemex.server.utils.VerifyBasicInput;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import com.eclipsesource.json.JsonObject;

/**
 * Container object that contains the information of a file needed by the measuring server to create a
 * measuring agent release. <b>Note that the entire file data is included here.</b>
 */
public class TransmitFileObject
{
  private final String fileName; // the file name, without its path
  private final byte[] fileData; // the file data
  /**
   * Holds a non-empty value only when the object was built from a hash; the two data-carrying
   * constructors always set it to the empty string.
   */
  private final String fileDataHash; // the file data hash, empty when the file data is included
  private final String subdirectoryName; // the subdirectory name where the file should be put to

  /**
   * Create a TransmitFileObject object that contains a real file object.
   * 
   * @param f
   *          a File object of the file.
   * @param subdirectoryName
   *          the subdirectory name where the file should be put to.
   * @throws IOException
   *           if an I/O error occurs
   */
  public TransmitFileObject(File f, String subdirectoryName) throws IOException
  {
    this.fileName = f.getName();
    // The whole file is read into memory here, so the object's size and its Base64 form in
    // toJsonObject grow with the file length.
    this.fileData = Files.readAllBytes(Paths.get(f.getPath()));

    this.fileDataHash = "";
    // An empty subdirectory name is accepted without validation; a null name throws a
    // NullPointerException before validation is reached.
    if (subdirectoryName.length() > 0)
    {
      if (!VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName))
      {
        throw new IllegalArgumentException("Invalid subdirectory name");
      }
    }
    this.subdirectoryName = subdirectoryName;
  }

  /**
   * Create a TransmitFileObject object from a file name and the file content.
   * 
   * @param fileName
   *          the name of the file.
   * @param fileData
   *          the content (a byte array) of the file.
   * @param subdirectoryName
   *          the subdirectory name where the file should be put to.
   */
  public TransmitFileObject(String fileName, byte[] fileData, String subdirectoryName)
  {
    this.fileName = fileName;
    // The array is stored by reference, so later changes made by the caller to the array are
    // visible in this object and its JSON form.
    this.fileData = fileData;

    this.fileDataHash = "";
    if (subdirectoryName.length() > 0)
    {
      if (!VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName))
      {
        throw new IllegalArgumentException("Invalid subdirectory name");
      }
    }
    this.subdirectoryName = subdirectoryName;
  }

  /**
   * Create a TransmitFileObject object that contains just a file hash value.
   * 
   * @param f
   *          a File object of the file.
   * @param fileDataHash
   *          the file data hash of the file.
   * @param subdirectoryName
   *          the subdirectory name where the file should be put to.
   */
  public TransmitFileObject(File f, String fileDataHash, String subdirectoryName)
  {
    // A hash-only object must carry a non-empty hash, because its file data is always empty and
    // the hash is then the only content identifying the file.
    if (fileDataHash.length() == 0)
    {
      throw new IllegalArgumentException("fileDataHash is an empty string");
    }

    this.fileName = f.getName();
    // An empty array is stored instead of null so that toJsonObject and dumpToStdout can use
    // fileData without a null check; it encodes to an empty Base64 string.
    this.fileData = new byte[0];

    this.fileDataHash = fileDataHash;

    if (subdirectoryName.length() > 0)
    {
      if (!VerifyBasicInput.verifyFileOrDirectoryName(subdirectoryName))
      {
        throw new IllegalArgumentException("Invalid subdirectory name");
      }
    }
    this.subdirectoryName = subdirectoryName;
  }

  /**
   * Converts this object into a JsonObject.
   * <p>
   * Note: The file data byte array is converted to a Base64-encoded string.
   * </p>
   * 
   * @return the JsonObject.
   */
  public JsonObject toJsonObject()
  {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("fileName", fileName); // note this is just the filename without its path
    jsonObject.add("subdirectoryName", subdirectoryName);

    // we base64-encode the file data first
    String fileDataB64 = Base64.getEncoder().encodeToString(this.fileData);

    jsonObject.add("fileDataB64", fileDataB64);

    jsonObject.add("fileDataHash", fileDataHash);

    return jsonObject;
  }

  /**
   * Compares the names only, ignoring case, so two objects with different data or hashes still
   * count as equal when both names match.
   */
  public boolean isEqualFileNameAndSubdirectoryName(TransmitFileObject otherObject)
  {
    return (this.fileName.equalsIgnoreCase(otherObject.fileName) //
        && (this.subdirectoryName.equalsIgnoreCase(otherObject.subdirectoryName)));
  }

  /**
   * Prints this object to stdout.
   */
  public void dumpToStdout()
  {
    System.out.println("--- vvv --- " + this.getClass().getSimpleName() + " --- vvv ---");
    System.out.println("fileName = " + fileName);
    System.out.println("fileData = [" + fileData.length + " bytes]");
    System.out.println("fileDataHash = " + fileDataHash);
    System.out.println("subdirectoryName = " + subdirectoryName);
    System.out.println("--- ^^^ --- " + this.getClass().getSimpleName() + " --- ^^^ ---");
  }
}
