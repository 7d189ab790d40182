package com.galnemex.measuringagent.datacollector.internalapi.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.security.SecureRandom;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.eclipsesource.json.JsonObject;

//------------------------------------------------------------------------------------
//HTTP client to call the Data Collector API
//------------------------------------------------------------------------------------
public class DataCollectorApiHttpClient {
    // SSL/TLS for the REST-API HTTP connection
    private static SecureRandom httpClientsSecureRandom = new java.security.SecureRandom();

    // The Data Collector serves a self-signed certificate made anew at each start, so its local clients accept any server certificate
    static final TrustManager[] TRUST_DATA_COLLECTOR_CERTIFICATE = new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
    } };

    // HttpClient
    private DataCollectorConnectData dataCollectorConnectData;
    /**
     * Fixed endpoint built once from host and port; every action is a POST to this same path, told
     * apart only by the "action" field.
     */
    private URI dataCollectorApiURI;
    private HttpClient httpClient = null;

    //------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------
    public DataCollectorApiHttpClient(DataCollectorConnectData dataCollectorConnectData, int connectTimeoutSeconds) throws Exception {
        // store host and port of the server for which the constructor creates an HttpClient instance
        this.dataCollectorConnectData = dataCollectorConnectData;

        // generate URI to call API for the HttpClient instance
        dataCollectorApiURI = URI.create("https://" + dataCollectorConnectData.getHost() + ":" + dataCollectorConnectData.getPort() + "/dataCollectorApi");

        // generate SSLContext
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, TRUST_DATA_COLLECTOR_CERTIFICATE, httpClientsSecureRandom);

        // generate HttpClient instance for the server
        httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)                            // force HTTP/1.1
            .connectTimeout(Duration.ofSeconds(connectTimeoutSeconds))       // set HTTP connect timeout
            .sslContext(sslContext)                                          // use SSL/TLS context trusting the Data Collector's certificate
            .build();
    }

    //------------------------------------------------------------------------------------
    // execute HTTP request to the Data Collector API
    //------------------------------------------------------------------------------------
    // requestTimeoutSeconds = timeout after which execution of HTTP request is cancelled
    // throws DataCollectorApiHttpException if HTTP request execution fails
    //------------------------------------------------------------------------------------
    public DataCollectorApiHttpServerResponse executeRequest(JsonObject requestJsonObject, int requestTimeoutSeconds) throws DataCollectorApiHttpException {
        // Each request gets its own timeout, separate from the connect timeout set on the client.
        try {
            // generate the HTTP request to the HttpClient
            HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(dataCollectorApiURI)                                          // set URI
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestJsonObject.toString()))  // add request body
                .timeout(Duration.ofSeconds(requestTimeoutSeconds))                           // set HTTP execute timeout
                .build();

            // send the HTTP request to the server and get the response
            long startRequestTimeNano = System.nanoTime();
            // A non-200 status, wrong content type or unparsable body is turned into
            // DataCollectorApiHttpException by the response constructor, not by the catch blocks
            // below.
            HttpResponse<String> httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // Elapsed time covers send plus full body read; for example 2,500,000,000 ns divided
            // by 1,000,000 gives 2500 ms, with the fraction truncated.
            long httpExecuteTimeMillis = (System.nanoTime() - startRequestTimeNano) / 1000000;

            // return the parsed server response
            return new DataCollectorApiHttpServerResponse(httpResponse, httpExecuteTimeMillis);
        } catch (HttpTimeoutException tex) {
            // HttpTimeoutException is a subclass of IOException, so it must be caught before the
            // IOException clause or it would be reported as "aborted".
            throw new DataCollectorApiHttpException("Data Collector API request to " + dataCollectorConnectData.getHost() + ":" + dataCollectorConnectData.getPort() + " timed out", tex);
        } catch (ConnectException cex) {
            // ConnectException is also an IOException and likewise has to stay ahead of the
            // general IOException clause.
            throw new DataCollectorApiHttpException("Data Collector API request to " + dataCollectorConnectData.getHost() + ":" + dataCollectorConnectData.getPort() + " failed - unable to connect at TCP/IP level", cex);
        } catch (IOException iex) {
            throw new DataCollectorApiHttpException("Data Collector API request to " + dataCollectorConnectData.getHost() + ":" + dataCollectorConnectData.getPort() + " aborted", iex);
        } catch (InterruptedException ie) {
            // The interrupt is wrapped without restoring the thread's interrupt flag, so callers
            // cannot see that the thread was interrupted.
            throw new DataCollectorApiHttpException("Data Collector API request to " + dataCollectorConnectData.getHost() + ":" + dataCollectorConnectData.getPort() + " interrupted", ie);
        }
    }

} // of class DataCollectorApiHttpClient
