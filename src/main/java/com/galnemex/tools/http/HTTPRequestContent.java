/*
 * Holds an HTTP request body as an ordered list of byte-array fragments, appended as raw bytes or
 * as strings encoded in UTF-8 or a given charset. The body size is the sum of the fragment
 * lengths. send() writes the fragments to the connection stream: all at once, after one short
 * sleep, or split into pieces with sleeps spread between them, and it records the start time and
 * duration. getRawMergedContent joins the fragments into one array, which the JSON form
 * Base64-encodes.
 */
package com.galnemex.tools.http;

import com.eclipsesource.json.JsonObject;
import com.galnemex.tools.lib.Utils;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class HTTPRequestContent
{
    /**
     * Both stay unset until HTTPRequest.setHttpRequestContent calls
     * setHttpClientContextAndRequestId; log calls check for null so that unattached content can
     * still be sent.
     */
    private LogAdapterInterface log = null;     // for DEV level log messages
    private long requestId = -1L;               // for meaningful DEV level log messages

    /**
     * Fragment order is the order in which bytes are sent and merged; getRawContent returns this
     * same list, so changes made through it change the body.
     */
    private final ArrayList<byte[]> rawRequestContentFragmentList = new ArrayList<byte[]>();

    // for performance measures
    private long startContentSendTimestamp = -1L;
    private long contentSendTimeMillis = -1L;

    public HTTPRequestContent()
    {
    }

    public HTTPRequestContent(byte[] b)
    {
        this.rawRequestContentFragmentList.add(b);
    }

    /*package*/ void setHttpClientContextAndRequestId(HTTPClientContext httpClientContext,
                                                      long requestId)
    {
        this.log = httpClientContext.getLogAdapter();
        this.requestId = requestId;
    }

    public void addContent(byte[] b)
    {
        this.rawRequestContentFragmentList.add(b);
    }

    public void addContent(String s)
    {
        this.rawRequestContentFragmentList.add(s.getBytes(StandardCharsets.UTF_8));
    }

    public void addContent(String s, Charset charset)
    {
        this.rawRequestContentFragmentList.add(s.getBytes(charset));
    }

    public void clearContent()
    {
        this.rawRequestContentFragmentList.clear();
    }

    public long getContentSize()
    {
        long len = 0L;

        for (byte[] requestContentFragment : this.rawRequestContentFragmentList)
        {
            len += requestContentFragment.length;
        }

        return(len);
    }

    // only called by HTTPRequest:
    /*package*/ void send(BufferedOutputStream bout, long delayMillis)
    throws IOException, InterruptedException
    {
        long startContentSendNano;
        long delayPerFragment;
        long delayPerFragmentRemainder;
        List<byte[]> fragmentList;
        ByteArrayOutputStream byteArrayOutStream;
        byte[] requestContentBytes;

        this.startContentSendTimestamp = System.currentTimeMillis();
        startContentSendNano = System.nanoTime();

        // Three modes by delay: below 1 ms no sleep; up to 100 ms one sleep and then a single
        // write; above that the body is re-split and each piece is written and flushed after its
        // own sleep.
        if (delayMillis < 1L)
        {
            // no delay

            for (byte[] requestContentFragment : this.rawRequestContentFragmentList)
            {
                bout.write(requestContentFragment);
            }
            bout.flush();
        }
        else if (delayMillis <= 100L)
        {
            // no fragmentation, only one delay

            if (this.log != null)
            {
                this.log.message(4, "HTTP Request Id = "+this.requestId+", request content: delayed by "+delayMillis+" ms");
            }

            // sleep is a static method, so this pauses the current thread.
            Thread.currentThread().sleep(delayMillis);

            for (byte[] requestContentFragment : this.rawRequestContentFragmentList)
            {
                bout.write(requestContentFragment);
            }
            bout.flush();                       // once at the end
        }
        else
        {
            // split the content into fragments and send the fragments
            // with some delay between

            byteArrayOutStream = new ByteArrayOutputStream(2048);
            for (byte[] requestContentFragment : this.rawRequestContentFragmentList)
            {
                byteArrayOutStream.write(requestContentFragment);
            }
            byteArrayOutStream.flush();
            requestContentBytes = byteArrayOutStream.toByteArray();
            byteArrayOutStream.close();

            // Merges all fragments first, so the new split is independent of how the content was
            // appended.
            fragmentList = Utils.splitByteArrayToFragments(requestContentBytes, 50);

            // The delay is shared out evenly and the remainder goes to the last piece; for 250 ms
            // over 3 pieces the sleeps are 83, 83 and 84 ms, which add up to 250.
            delayPerFragment = delayMillis/fragmentList.size();
            delayPerFragmentRemainder = delayMillis%fragmentList.size();

            for (int x=0; x<fragmentList.size(); x++)
            {
                // On the last fragment we add the remainder from the division.
                if (x < (fragmentList.size()-1))
                {
                    if (this.log != null)
                    {
                        this.log.message(4, "HTTP Request Id = "+this.requestId+", request content fragment["+x+"]: delayed by "+(delayPerFragment)+" ms");
                    }
                    Thread.currentThread().sleep(delayPerFragment);
                }
                else
                {
                    if (this.log != null)
                    {
                        this.log.message(4, "HTTP Request Id = "+this.requestId+", request content fragment["+x+"]: delayed by "+(delayPerFragment+delayPerFragmentRemainder)+" ms");
                    }
                    Thread.currentThread().sleep(delayPerFragment+delayPerFragmentRemainder);
                }
                bout.write(fragmentList.get(x));
                bout.flush();                   // flush after each fragment
            }
        }

        // Measured with nanoTime and truncated to whole milliseconds; HTTPRequest computes its own
        // total send time around this call.
        this.contentSendTimeMillis = (System.nanoTime()-startContentSendNano)/1000000L;
    }

    // for the statistics and performance measurements
    public long getStartContentSendTimestamp()
    {
        return(this.startContentSendTimestamp);
    }

    // for the statistics and performance measurements
    public long getContentSendTimeMillis()
    {
        return(this.contentSendTimeMillis);
    }

    public ArrayList<byte[]> getRawContent()
    {
        return(this.rawRequestContentFragmentList);
    }

    // if you need to get a byte array from the fragmented list
    public byte[] getRawMergedContent()
    throws HTTPContentTooLargeException
    {
        long totalContentLength = this.getContentSize();
        byte[] rawMergedContent;
        int offset = 0;

        // A Java array can hold at most Integer.MAX_VALUE elements, so a larger total cannot be
        // merged and throws instead.
        if (totalContentLength > Integer.MAX_VALUE)
        {
            throw(new HTTPContentTooLargeException("Content larger than 2^31-1 bytes"));
        }

        rawMergedContent = new byte[(int)totalContentLength];
        for (byte[] contentFragment : this.rawRequestContentFragmentList)
        {
            // Copies the fragments back to back in list order; offset grows by each fragment
            // length and ends at totalContentLength.
            System.arraycopy(contentFragment, 0, rawMergedContent, offset, contentFragment.length);
            offset += contentFragment.length;
        }

        return(rawMergedContent);
    }

    public JsonObject toJsonObject() throws HTTPContentTooLargeException
    {
        JsonObject o;

        o = new JsonObject();
        // Serializing builds the whole merged body in memory and can throw for the same size
        // reason as getRawMergedContent.
        o.add("rawContentB64", Base64.getEncoder().encodeToString(this.getRawMergedContent()));
        return o;
    }
}
