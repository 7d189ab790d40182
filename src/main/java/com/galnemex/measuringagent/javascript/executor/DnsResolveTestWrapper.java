/*
 * Gives scripts a factory for DNS testers, one per requested server.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;

public class DnsResolveTestWrapper
{
   private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
   private final ExecutorConsoleLog executorConsoleLog;


   public DnsResolveTestWrapper(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog)
   {
      this.testJobExecutorContext = testJobExecutorContext;
      this.executorConsoleLog = executorConsoleLog;
   }


   /**
    * Each call builds an independent tester with its own resolver and log; nothing is shared
    * between instances.
    */
   public DnsResolveTest newInstance(String dnsServer)
   {
      return new DnsResolveTest(dnsServer);
   }

}
