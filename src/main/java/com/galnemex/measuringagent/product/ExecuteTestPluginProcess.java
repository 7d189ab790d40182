/*
 * Starts a separate JVM that runs a user's test plugin, waits for it to finish and returns its
 * exit code. The constructor reads the agent properties and the log adapter from the context once
 * and keeps the job parameters. startOsProcess chooses the Java executable and an optional heap
 * limit from javaVersion, which must be 8 or 11. It builds a classpath from the user's temp
 * directory plus its .jar resources and picks a launcher class from pluginType. Output is appended
 * to process.out and process.err in that directory.
 */
package com.galnemex.measuringagent.product;

import com.belrora.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.measuringagent.internal.MeasuringAgentContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class ExecuteTestPluginProcess
{
    /**
     * Only the constructor and the temp-directory lookup in startOsProcess read from this context.
     */
    private final MeasuringAgentContext measuringAgentContext;

    private final long userId;
    private final String measuringAgentDescription;
    private final int javaVersion;
    private final String pluginType;
    private final String pluginClassName;
    /**
     * Names are relative to the user's temp directory, and only entries ending in ".jar" reach the
     * classpath.
     */
    private final ArrayList<String> pluginResourceFileNamesList;

    private final Properties measuringAgentProperties;
    private final HTTPdLogAdapterInterface log;


    public ExecuteTestPluginProcess(MeasuringAgentContext measuringAgentContext,
                                    long userId,
                                    String measuringAgentDescription,
                                    int javaVersion,
                                    String pluginType,
                                    String pluginClassName,
                                    ArrayList<String> pluginResourceFileNamesList)
    {
        this.measuringAgentContext = measuringAgentContext;
        this.measuringAgentProperties = measuringAgentContext.getMeasuringAgentProperties();
        this.log = measuringAgentContext.getHttpdContext().getLogAdapter();

        this.userId = userId;
        this.measuringAgentDescription = measuringAgentDescription;
        this.javaVersion = javaVersion;
        this.pluginType = pluginType;
        this.pluginClassName = pluginClassName;
        this.pluginResourceFileNamesList = pluginResourceFileNamesList;
    }


    /**
     * Blocks the calling thread until the child exits. An unsupported javaVersion or pluginType
     * throws RuntimeException before any process is created, so nothing is written to the output
     * files in that case.
     */
    public int startOsProcess() throws IOException, InterruptedException
    {
        String openJDKJavaPath;
        String openJDKJavaJobDefaultXmx;
        switch (this.javaVersion)
        {
        case 8:
            openJDKJavaPath = this.measuringAgentProperties.getProperty("OpenJDK8JavaPath", "").trim();
            openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("OpenJDK8JavaJobDefaultXmx", "").trim();
            break;
        case 11:
            openJDKJavaPath = this.measuringAgentProperties.getProperty("OpenJDK11JavaPath", "").trim();
            openJDKJavaJobDefaultXmx = this.measuringAgentProperties.getProperty("OpenJDK11JavaJobDefaultXmx", "").trim();
            break;
        default:
            throw new RuntimeException("Unsupported Java version = " + this.javaVersion);
        }

        File userTempDirectory = UserDirAndFileLib.getUserTempDirectory(this.measuringAgentContext.getMeasuringAgentProperties(),
                this.userId);
        // The temp directory itself is the first classpath entry; with directory /tmp/u7 and
        // resources [a.jar, b.txt], Unix gives "/tmp/u7:/tmp/u7/a.jar".
        String classPath = userTempDirectory.getCanonicalPath();
        for (String resourceFileName: this.pluginResourceFileNamesList)
        {
            if (resourceFileName.endsWith(".jar"))
            {
                File resourceFile = new File(userTempDirectory.getPath() + File.separator + resourceFileName);
                classPath += (File.pathSeparator + resourceFile.getCanonicalPath());
            }
        }

        ArrayList<String> commandList = new ArrayList<String>();
        commandList.add(openJDKJavaPath);

        // The heap option is added only when configured, and the value is used verbatim, so "512m"
        // becomes "-Xmx512m".
        if (openJDKJavaJobDefaultXmx.length() > 0)
        {
            commandList.add("-Xmx" + openJDKJavaJobDefaultXmx);
        }

        commandList.add("-Dfile.encoding=UTF-8");
        commandList.add("-cp");
        commandList.add(classPath);
        // The launcher class named here is the main class, and the three values appended next are
        // its positional program arguments.
        switch (this.pluginType)
        {
        case "normal-session-element":
            commandList.add("com.galnemex.tools.javatest.AbstractJavaTestPluginExecute");
            break;
        case "bound-to-url-session-element":
            commandList.add("com.galnemex.tools.javatest.AbstractJavaTestHttpPluginExecute");
            break;
        case "java-source-code-modifier":
            commandList.add("com.galnemex.tools.lib.SourceCodeModifierPluginExecute");
            break;
        default:
            throw new RuntimeException("Unsupported plugin type = " + this.pluginType);
        }
        // Argument order is description, canonical temp directory, then plugin class name, and the
        // launcher reads them in that order.
        commandList.add(this.measuringAgentDescription);
        commandList.add(userTempDirectory.getCanonicalPath());
        commandList.add(this.pluginClassName);

        // Spaces are joined in only for the log line; ProcessBuilder receives the list itself, so
        // an argument containing spaces stays one argument.
        StringBuilder sb = new StringBuilder();
        for (String command: commandList)
        {
            sb.append(command);
            sb.append(" ");
        }
        this.log.message(7, "Executing java OS process: " + sb.toString());

        File processOutFile = new File(userTempDirectory.getCanonicalPath() + File.separator + "process.out");
        File processErrFile = new File(userTempDirectory.getCanonicalPath() + File.separator + "process.err");

        Process osUserProcess;
        ProcessBuilder pb = new ProcessBuilder(commandList);
        pb.directory(userTempDirectory);
        // appendTo adds to the files from earlier runs instead of truncating them, and creates
        // them if they are absent.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(processOutFile));
        pb.redirectError(ProcessBuilder.Redirect.appendTo(processErrFile));
        osUserProcess = pb.start();

        this.log.message(7, "OS process started. PID = " + osUserProcess.pid());

        // waitFor has no timeout, so this call returns only when the child JVM ends or this thread
        // is interrupted.
        osUserProcess.waitFor();
        int exitCode = osUserProcess.exitValue();

        this.log.message(7, "OS process exit code = " + exitCode);

        return exitCode;
    }

}
