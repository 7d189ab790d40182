/*
 * Holds a configuration made of input-file settings and PKCS#12 client-certificate settings, each
 * kept in its own map keyed by exact file name. Entries are added, looked up and removed by file
 * name, and adding an entry whose name is already present replaces the old one. toJsonObject
 * writes both collections as arrays sorted by file name. The JSON constructor reads those same two
 * arrays back, building each entry through that entry type's own JSON constructor. The certificate
 * map can also be pruned so that it keeps only certificates located outside the executing script's
 * resource set.
 */
package com.galnemex.server.javascriptrhino;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class JsonConfigObject {

	/**
	 * Each map is keyed by the value's getFileName(). The key is case-sensitive, while the sorted
	 * lists order names without regard to case.
	 */
	private final HashMap<String, InputFileSettings> inputFilesSettingsMap;
	private final HashMap<String, Pkcs12ClientCertificateSettings> pkcs12ClientCertificatesSettingsMap;
	
	
	// -------------------------------------------------------------------------------------------------------------------------
	public JsonConfigObject() {
		this.inputFilesSettingsMap = new HashMap<String, InputFileSettings>();
		this.pkcs12ClientCertificatesSettingsMap = new HashMap<String, Pkcs12ClientCertificateSettings>();
	}
	
	// -------------------------------------------------------------------------------------------------------------------------
	public JsonConfigObject(JsonObject o) {
		this.inputFilesSettingsMap = new HashMap<String, InputFileSettings>();
		this.pkcs12ClientCertificatesSettingsMap = new HashMap<String, Pkcs12ClientCertificateSettings>();
		
		// read InputFileSettings
		JsonArray inputFileSettingsArray = o.get("inputFileSettingsArray").asArray();
		for( JsonValue jsonValue : inputFileSettingsArray ) {
			InputFileSettings inputFileSettings = new InputFileSettings(jsonValue.asObject());
			// Entries go through the add method, so when file names repeat in the array only the
			// last entry is kept.
			this.addInputFileSettings(inputFileSettings);
		}
		
		// read Pkcs12ClientCertificateSettings
		JsonArray pkcs12ClientCertificateSettingsArray = o.get("pkcs12ClientCertificateSettingsArray").asArray();
		for( JsonValue jsonValue : pkcs12ClientCertificateSettingsArray ) {
			Pkcs12ClientCertificateSettings pkcs12ClientCertificateSettings = new Pkcs12ClientCertificateSettings(jsonValue.asObject());
			this.addPkcs12ClientCertificateSettings(pkcs12ClientCertificateSettings);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void addInputFileSettings(InputFileSettings inputFileSettings) {
		this.inputFilesSettingsMap.put(inputFileSettings.getFileName(), inputFileSettings);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public InputFileSettings getInputFileSettings(String fileName) {
		// The lookup is an exact match and returns null when no entry has that name.
		return this.inputFilesSettingsMap.get(fileName);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void removeInputFileSettings(String fileName) {
		this.inputFilesSettingsMap.remove(fileName);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void removeAllInputFilesSettings() {
		this.inputFilesSettingsMap.clear();
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public List<InputFileSettings> getInputFileSettingsList() {
		// get list and sort by fileName
		ArrayList<InputFileSettings> resultList = new ArrayList<InputFileSettings>(this.inputFilesSettingsMap.values());
		// This sorts a fresh copy using InputFileSettings.compareTo. Callers may reorder or shrink
		// the list without touching the map, but the elements themselves are the same objects the
		// map holds.
		Collections.sort(resultList);
		return resultList;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void addPkcs12ClientCertificateSettings(Pkcs12ClientCertificateSettings pkcs12ClientCertificateSettings) {
		this.pkcs12ClientCertificatesSettingsMap.put(pkcs12ClientCertificateSettings.getFileName(), pkcs12ClientCertificateSettings);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public Pkcs12ClientCertificateSettings getPkcs12ClientCertificateSettings(String fileName) {
		return this.pkcs12ClientCertificatesSettingsMap.get(fileName);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void removePkcs12ClientCertificateSettings(String fileName) {
		this.pkcs12ClientCertificatesSettingsMap.remove(fileName);
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void removeAllPkcs12ClientCertificateSettingsLocatedInExecutingScriptResourceSet() {

		// build up list of those that are not located in executing script resource set (remaining list)
		ArrayList<Pkcs12ClientCertificateSettings> remainingPkcs12ClientCertificateSettingsList = new ArrayList<Pkcs12ClientCertificateSettings>();
		// Survivors are collected first and the map is rebuilt afterwards, because removing
		// entries through the map while iterating its values view would throw
		// ConcurrentModificationException.
		for ( Pkcs12ClientCertificateSettings pkcs12ClientCertificateSettings : pkcs12ClientCertificatesSettingsMap.values() ) {
			if ( pkcs12ClientCertificateSettings.isLocatedInExecutingScriptResourceSet() == false ) {
				remainingPkcs12ClientCertificateSettingsList.add(pkcs12ClientCertificateSettings);
			}
		}

		// clear all
		pkcs12ClientCertificatesSettingsMap.clear();
		
		// re-add the ones from the list
		for ( Pkcs12ClientCertificateSettings pkcs12ClientCertificateSettings : remainingPkcs12ClientCertificateSettingsList ) {
			// Each survivor is re-keyed by its file name, which gives it the same key it had
			// before.
			pkcs12ClientCertificatesSettingsMap.put(pkcs12ClientCertificateSettings.getFileName(), pkcs12ClientCertificateSettings);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public void removeAllPkcs12ClientCertificateSettings() {
		this.pkcs12ClientCertificatesSettingsMap.clear();
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public List<Pkcs12ClientCertificateSettings> getPkcs12ClientCertificateSettingsList() {
		// get list and sort by fileName
		ArrayList<Pkcs12ClientCertificateSettings> resultList = new ArrayList<Pkcs12ClientCertificateSettings>(this.pkcs12ClientCertificatesSettingsMap.values());
		// The sort uses Pkcs12ClientCertificateSettings.compareTo and, as above, returns a new
		// list over the shared elements.
		Collections.sort(resultList);
		return resultList;
	}

	// -------------------------------------------------------------------------------------------------------------------------
	public JsonObject toJsonObject() {		
		
		JsonObject o = new JsonObject();

		// add InputFileSettings
		JsonArray inputFileSettingsArray = new JsonArray();
		// Building from the sorted lists means the arrays come out in file-name order regardless
		// of HashMap iteration order, so equal content gives the same output.
		for( InputFileSettings inputFileSettings : getInputFileSettingsList() ) {
			inputFileSettingsArray.add(inputFileSettings.toJsonObject());
		}
		o.add("inputFileSettingsArray", inputFileSettingsArray);
		
		// add Pkcs12ClientCertificateSettings
		JsonArray pkcs12ClientCertificateSettingsArray = new JsonArray();
		for( Pkcs12ClientCertificateSettings pkcs12ClientCertificateSettings : getPkcs12ClientCertificateSettingsList() ) {
			pkcs12ClientCertificateSettingsArray.add(pkcs12ClientCertificateSettings.toJsonObject());
		}
		// These two key names must match the ones the JSON constructor reads, or a saved config
		// cannot be loaded back.
		o.add("pkcs12ClientCertificateSettingsArray", pkcs12ClientCertificateSettingsArray);

		return o;
	}
}
