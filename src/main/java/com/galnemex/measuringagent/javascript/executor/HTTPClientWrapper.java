/*
 * Creates HTTP clients for a script, applies the job's response size limit to each, and tracks
 * every client it made so they can be aborted together. The set of live clients is guarded by its
 * own monitor. close removes one client, and closeAbortAllClients aborts and forgets all of them,
 * which also frees room under the instance limit. Static helpers build request content and client
 * certificate key managers without touching that state.
 */
package com.galnemex.measuringagent.javascript.executor;

import com.galnemex.measuringagent.javascript.JavaScriptRhinoTestJobExecutorContext;
import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.logging.NullLogAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;

import javax.net.ssl.KeyManager;

public class HTTPClientWrapper
{
   private final JavaScriptRhinoTestJobExecutorContext testJobExecutorContext;
   private final ExecutorConsoleLog executorConsoleLog;
   /**
    * Holds clients from both newInstance overloads, so clients made with the two-argument form
    * also use up room under the limit checked by the no-argument form.
    */
   private final HashSet<HTTPClient> httpClientsSet = new HashSet<>();


   public HTTPClientWrapper(JavaScriptRhinoTestJobExecutorContext testJobExecutorContext, ExecutorConsoleLog executorConsoleLog)
   {
      this.testJobExecutorContext = testJobExecutorContext;
      this.executorConsoleLog = executorConsoleLog;
   }


   /**
    * Creates a client with 2 processing threads, or returns null if the maximum number of clients is reached.
    */
   public HTTPClient newInstance()
   {
      synchronized (httpClientsSet)
      {
         // With a limit of 3 and three tracked clients, the call logs an error to the console log
         // and returns null instead of a client.
         if (httpClientsSet.size() >= testJobExecutorContext.getJavaScriptHTTPClientMaxInstances())
         {
            executorConsoleLog.addLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_ERROR, "HTTPClient.newInstance() : The number of HTTP clients is limited to "
                                                                              + testJobExecutorContext.getJavaScriptHTTPClientMaxInstances()
                                                                              + " -> function not applied");
            return null;
         }
      }

      // create a client with a null log adapter and with 2 processing threads.
      NullLogAdapter logAdapter = new NullLogAdapter();
      logAdapter.init(null);

      HTTPClient httpClient = new HTTPClient(logAdapter, 2);
      // Fixed processing timeout of 30*1000 = 30000; the other overload takes the timeout from the
      // caller.
      httpClient.setHTTPProcessingTimeout(30*1000);
      httpClient.setMaxStoredHTTPResponseContentLength(testJobExecutorContext.getJavaScriptHTTPClientMaxStoredResponseContentSize());
      synchronized (httpClientsSet)
      {
         httpClientsSet.add(httpClient);
      }
      return httpClient;
   }


   /**
    * This overload checks no instance limit, so it creates a client even when the no-argument form
    * would return null.
    */
   public HTTPClient newInstance(final int processingTimeout, final int numProcessingThreads)
   {
      // create a client with a null log adapter.
      NullLogAdapter logAdapter = new NullLogAdapter();
      logAdapter.init(null);

      HTTPClient httpClient = new HTTPClient(logAdapter, numProcessingThreads);
      httpClient.setHTTPProcessingTimeout(processingTimeout);
      httpClient.setMaxStoredHTTPResponseContentLength(testJobExecutorContext.getJavaScriptHTTPClientMaxStoredResponseContentSize());
      synchronized (httpClientsSet)
      {
         httpClientsSet.add(httpClient);
      }
      return httpClient;
   }


   /**
    * @param clientCertificateContentB64 certificate Base64 encoded
    * @param clientCertificatePasswordB64 password Base64 encoded
    */
   public static KeyManager[] getClientAuthKeyManagers(String clientCertificateContentB64, String clientCertificatePasswordB64) throws Exception
   {
      // Both arguments are Base64: invalid Base64 makes the decoder throw
      // IllegalArgumentException, and the decoded password bytes are read as UTF-8.
      String clientCertificatePassword = new String(Base64.getDecoder().decode(clientCertificatePasswordB64), StandardCharsets.UTF_8);
      return new LoadPKCS12Certificate(Base64.getDecoder().decode(clientCertificateContentB64), clientCertificatePassword).getKeyManagers();
   }


   public static HTTPRequestContent newHTTPRequestContent()
   {
      return new HTTPRequestContent();
   }


   public static HTTPRequestContent newHTTPRequestContent(String content)
   {
      HTTPRequestContent requestContent = new HTTPRequestContent();
      requestContent.addContent(content);
      return requestContent;
   }


   public void close(HTTPClient httpClient)
   {
      if (httpClient == null) return;

      synchronized (httpClientsSet)
      {
         // The client is aborted even if it was not created here; removing an untracked client
         // leaves the set unchanged.
         httpClient.closeAbort();
         httpClientsSet.remove(httpClient);
      }
   }


   public void closeAbortAllClients()
   {
      synchronized (httpClientsSet)
      {
         for (HTTPClient httpClient : httpClientsSet)
         {
            httpClient.closeAbort();
         }
         // Clearing after the loop resets the count, so newInstance can again create clients up to
         // the limit.
         httpClientsSet.clear();
      }
   }

}
