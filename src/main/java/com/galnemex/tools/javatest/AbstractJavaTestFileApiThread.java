/*
 * Background thread that checks the data output directory for a suspend file and an abort file
 * every 3 seconds. It stores whether each file exists in a volatile flag, so other threads read
 * the latest result through the two getters. Any exception, such as an interruption during sleep,
 * ends the loop; the error is logged and both flags keep their last values.
 */
package com.galnemex.tools.javatest;

import com.galnemex.tools.logging.StdoutLogAdapter;

import java.io.File;

/**
 * Prüft periodisch, ob Suspend- oder Abort-Dateien im Ausgabeverzeichnis vorhanden sind.
 *
 */
public class AbstractJavaTestFileApiThread extends Thread {
	private final StdoutLogAdapter stdoutLog;
	private final File dataOutputDirectory;
	private volatile boolean suspendFileExists = false;
	private volatile boolean abortFileExists = false;



	public AbstractJavaTestFileApiThread(StdoutLogAdapter stdoutLog, File dataOutputDirectory) {
		this.stdoutLog = stdoutLog;
		this.dataOutputDirectory = dataOutputDirectory;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Schlafen:
				Thread.currentThread();
				// The first check comes only after this sleep, so both flags read false for about
				// 3 seconds after the thread starts.
				Thread.sleep(3000L); // Millisekunden

				// Suspend-Datei:
				File suspendFile = new File(dataOutputDirectory.getPath() + File.separator + "GALNEMEX_Action_SuspendTest.txt");
				suspendFileExists = suspendFile.exists();

				// Abort-Datei:
				File abortFile = new File(dataOutputDirectory.getPath() + File.separator + "GALNEMEX_Action_AbortTest.txt");
				abortFileExists = abortFile.exists();
			}
		} catch (Exception ex) {
			stdoutLog.message(9, "Error in " + getClass().getSimpleName(), ex);
		}
	}


	public boolean isSuspendFileExists() {
		return suspendFileExists;
	}

	public boolean isAbortFileExists() {
		return abortFileExists;
	}
}
