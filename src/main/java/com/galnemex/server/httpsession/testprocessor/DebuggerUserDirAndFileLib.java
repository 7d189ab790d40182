package com.galnemex.server.httpsession.testprocessor;

import java.io.File;

/**
 * Locates the files of the HTTP session debugger. The resource files of a session (input files,
 * request content files, certificates, plugins) lie below the debugger's top directory in one
 * directory per project and testplan, e.g. .../HttpSessionDebugger/Project_56/Testplan_72.
 */
public class DebuggerUserDirAndFileLib
{
	/**
	 * Only resolves the path; the directory is not created and may not exist.
	 */
	public static File getTestplanDirectoryById(File userProjectsTopDirectory, long projectId, long testplanId)
	{
		// Built by joining strings with File.separator, so a relative top directory gives a
		// relative path.
		return new File(userProjectsTopDirectory.getPath() + File.separator + "Project_" + projectId + File.separator + "Testplan_" + testplanId);
	}
}
