/*
 * Runs one background thread that sends queued requests over HTTP one at a time and gives each
 * reply to the listener queued with it. enqueue appends to seven parallel vectors under the object
 * lock and wakes the thread. run copies index 0 of each vector and builds a text query from the
 * request's code, payload, the session status text and its arguments. It posts the query, with an
 * optional slice of a byte body, and parses the reply as a UTF string followed by optional raw
 * bytes. Up to three attempts are made, and a connection failure can switch once between a direct
 * connection and a gateway route; the new route is saved to the account only if a later attempt
 * succeeds. Once the attempts end, the head entry is removed unless clearQueues already emptied
 * the queues.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The constructor starts the worker's own thread, so the object begins waiting on its queue as
 * soon as it is built.
 */
public final class HttpWorker implements Runnable {
    /**
     * The worker thread reads this at the top of each pass and after each wake-up from wait; once
     * it is true, run returns at the next check.
     */
    public volatile boolean stopped;
    /**
     * urls through bodyEnds are parallel queues: enqueue appends one element to each, run reads
     * index 0 of each, and the cleanup removes index 0 of each, so they keep the same length under
     * the lock.
     */
    private Vector urls;
    private Vector requests;
    private Vector callbacks;
    /**
     * An entry may be null; when it is not, bodyStarts and bodyEnds at the same index bound the
     * slice sent after the query.
     */
    private Vector bodies;  // byte[]
    private Vector bodyStarts;  // Integer
    private Vector bodyEnds; // Integer
    private Vector flags; // Boolean

    private String pendingUrl = null;
    // The head at index 0 is being sent. clearQueues removes it, and then the cleanup after the
    // send leaves the queue alone.
    private boolean headInFlight = false;

    /**
     * These hold the current attempt's streams and connection; run sets them to null before each
     * attempt, and closeStreams releases them.
     */
    private DataInputStream input;
    private DataOutputStream output;
    private HttpConnection connection;
    private boolean paused = false;
    /**
     * run clears this after each connect-and-send step, whether that step succeeded or failed.
     */
    public boolean reconnect = false;
    private Thread thread;
    private static String platform = System.getProperty("microedition.platform");
    /**
     * The constructor sets this when the platform property contains any entry of
     * slowPlatformMarkers. Being static, it then stays true for every instance, and it makes run
     * read replies of unknown length with readWithTimeout.
     */
    private static volatile boolean slowPlatform = false;
    private static final String[] slowPlatformMarkers = new String[] {"R1AA008"};

    /**
     * Closes input, output and connection in that order, each in its own try so a failing close
     * does not skip the rest. A field is set to null only when its close returns normally, and a
     * garbage collection is then requested.
     */
    private void closeStreams() {
        try {
            if (input != null) {
                try { input.close(); input = null; } catch (Exception ignore) {}
            }
            if (output != null) {
                try { output.close(); output = null; } catch (Exception ignore) {}
            }
            if (connection != null) {
                try { connection.close(); connection = null; } catch (Exception ignore) {}
            }
            System.gc();
        }
        catch (Throwable throwable) { }

    }


    /**
     * Builds empty queues, checks the platform markers, and only then starts the thread at maximum
     * priority, so run sees queues that are already built.
     */
    public HttpWorker() {
        urls = new Vector();
        requests = new Vector();
        callbacks = new Vector();
        bodies = new Vector();
        bodyStarts = new Vector();
        bodyEnds = new Vector();
        flags = new Vector();
        stopped = false;

        // Initialize slow platform detection
        for (int i = 0; i < slowPlatformMarkers.length; i++) {
            String marker = slowPlatformMarkers[i];
            // A null platform property counts as no match.
            boolean hasMarker = (platform != null) && (platform.indexOf(marker) != -1);
            if (hasMarker) { slowPlatform = true; }
        }

        thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
    /**
     * Takes the same lock as enqueue and the worker's reads. A send already in progress is not
     * interrupted, and its callback, which the worker has already copied into a local, is still
     * called.
     */
    public final synchronized void clearQueues() {
        try {
            urls.removeAllElements();
            requests.removeAllElements();
            callbacks.removeAllElements();
            flags.removeAllElements();
            bodies.removeAllElements();
            bodyStarts.removeAllElements();
            bodyEnds.removeAllElements();
            headInFlight = false;
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Polls available() every 20 ms and throws an IOException once 2500 ms pass with nothing
     * available, which is 125 polls. When data arrives, it reads byte by byte and stops at end of
     * stream or as soon as available() reports 0 after a read, so the result holds the bytes that
     * had arrived by then.
     */
    private static byte[] readWithTimeout(DataInputStream input) throws IOException {
        long sleepForLimit = 0, timeoutLimit = 2500, SLEEP_INTERVAL = 20;
        while(input.available() == 0) {
            // An interrupted sleep skips the counter update, so it does not count toward the 2500
            // ms limit.
            try {
                Thread.sleep(SLEEP_INTERVAL);
                sleepForLimit += SLEEP_INTERVAL;
                if (sleepForLimit>=timeoutLimit)  throw ( new IOException("IOERR: received Data Timeout!"));
            } catch (InterruptedException it) {}
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c = 0, numBytes ;
        // Each byte is written before the available() check, so the last byte before a pause is
        // kept.
        while ((c = input.read()) != -1) {
            numBytes = input.available();
            bos.write(c); if (numBytes==0) break;
        }
        byte [] dis = bos.toByteArray();
        bos.close();

        return dis;
    }


    /**
     * body may be null; when given, bytes from startByte up to but not including endByte follow
     * the query. A null textBuffer with no body makes the worker send a GET, and a null textBuffer
     * with a body makes that attempt fail.
     */
    public final synchronized void enqueue(final String s, final TextBuffer textBuffer, final MailResponseListener mailResponseListener,
                                           final boolean b, final byte[] body, final int startByte, final int endByte) {
        urls.addElement(s);
        requests.addElement(textBuffer);
        callbacks.addElement(mailResponseListener);
        flags.addElement(new Boolean(b));
        bodies.addElement((body));
        bodyStarts.addElement(new Integer(startByte));
        bodyEnds.addElement(new Integer(endByte));
        notify(); }

    /**
     * Each pass copies the head entry into locals under the lock. All network work then happens
     * outside the lock, so enqueue and clearQueues are not blocked during a send.
     */
    public final void run() {
        String url = null;
        String query = null;
        byte[] body = null;
        MailResponseListener callback = null;
        int    bodyStart = -1;
        int    bodyEnd = -1;

        while (true) {
            if (stopped) {
                return;
            }

            synchronized (this)
            {
                // The loop, rather than a single wait, means the thread goes on only when the
                // queue holds an entry.
                while (urls.size() == 0) {
                    try { wait(); } catch (InterruptedException ie) {}

                    if (stopped)
                        return;
                }

                url = (String)   urls.elementAt(0);
                // This marks index 0 as owned by this pass; the cleanup removes it only if the
                // flag is still set.
                headInFlight = true;
                TextBuffer qRef = (TextBuffer)requests.elementAt(0);
                if(qRef != null) {
                    String cmd = CommandCodes.codeToCommand(qRef.code) + (char)CommandCodes.paramDelimiter;
                    String param = qRef.payload;
                    // Every code except 1 gets one more field, set off by paramDelimiter: the
                    // session status text, or "?" when there is no session or the text is empty.
                    if(qRef.code != 1) {
                        if (MainMIDlet.session != null && MainMIDlet.session.statusText.length() > 0) {
                            param += ((char) CommandCodes.paramDelimiter) + MainMIDlet.session.statusText;
                        } else
                            param += ((char) CommandCodes.paramDelimiter) + "?";
                    }
                    // Example: code 23 with payload P, status text S and argument A gives the
                    // command text for 23, paramDelimiter, P, paramDelimiter, S, fieldDelimiter,
                    // A.
                    query = cmd + param;
                    // append the request's arguments
                    switch (qRef.code) {

                        // Code 1 needs at least eight arguments and joins them with paramDelimiter
                        // instead of fieldDelimiter. Too few arguments throw inside the
                        // synchronized block, outside any try, so the exception leaves run and
                        // ends the worker thread.
                        case 1:
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(0);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(1);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(2);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(3);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(4);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(5);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(6);
                            query = query + (char)CommandCodes.paramDelimiter + qRef.arguments.elementAt(7);
                            break;


                        // Code 2 sends only the command, payload and status field.
                        case 2: break;
                        // Needs at least six arguments.
                        case 11:
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(0);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(1);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(2);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(3);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(4);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(5);
                            break;
                        // These codes need at least two arguments.
                        case 17:
                        case 29:
                        case 32:
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(0);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(1);
                            break;
                        // These codes need at least four arguments; a fifth is appended only if
                        // present.
                        case 20:
                        case 83:
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(0);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(1);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(2);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(3);
                            if(qRef.arguments.size()>4)
                                query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(4);
                            break;
                        // These codes need at least one argument.
                        case 23:
                        case 45:
                        case 93:
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(0);
                            break;
                        // These codes need at least three arguments.
                        case 89:
                        case 92:
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(0);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(1);
                            query = query + (char)CommandCodes.fieldDelimiter + qRef.arguments.elementAt(2);
                            break;
                        default:
                            // requests without arguments
                            query = query.trim();
                            break;
                    }
                } else {
                    // With no request object and no body, the attempt becomes a GET.
                    query = null;
                }

           // Start and end are read only when there is a body; otherwise the locals keep earlier
           // values, which the send does not use.
           if(bodies.elementAt(0) == null) {
               body = null;
           }  else {
               body = (byte[])bodies.elementAt(0);
               bodyStart = ((Integer)bodyStarts.elementAt(0)).intValue();
               bodyEnd =   ((Integer)bodyEnds.elementAt(0)).intValue();

             }
               callback = (MailResponseListener)callbacks.elementAt(0);
            }

            try
            {
                Exception exrc = null;
                boolean codeFlipped = false;
                boolean useAutoLogin = false;

                // The attempts start from the account's saved route mode, which the retry loop may
                // flip.
                useAutoLogin = MainMIDlet.account.autoLogin;
                TEST:
                for (int it = 0; it < 3; ++it) {
                    connection = null;
                    input = null;
                    output = null;
                    try {
                        int responseCode;
                        // any failure while connecting or sending is reported as ConnectionNotFoundException
                        try {
                            if(useAutoLogin) {
                                // route through the gateway, passing the real host in X-Online-Host
                                final String HTTP_PREFIX_FOR_REPEATER = "http://";
                                int pos = HTTP_PREFIX_FOR_REPEATER.length();
                                int slashPos = url.indexOf('/', pos);
                                String host, path;
                                if (slashPos < 0) {
                                    host = url.substring(pos);
                                    path = "";
                                } else {
                                    host = url.substring(pos, slashPos);
                                    path = url.substring(slashPos);
                                }

                                // Only the path goes to the proxy that the descriptor names. The
                                // real host travels in X-Online-Host.
                                connection = (HttpConnection)Connector.open(Strings.proxyAddress + path, Connector.READ_WRITE, true);
                                connection.setRequestProperty("X-Online-Host", host);
                            } else {
                                connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                            }
                            connection.setRequestProperty("Content-Type", "application/octet-stream");
                            connection.setRequestProperty("platform", MainMIDlet.resources.platformName);

                            if (query == null && body == null) {
                                connection.setRequestMethod(HttpConnection.GET);
                            } else
                            if (query == null && body != null) {
                                throw new Exception("");
                            } else {
                                // The query is written with writeUTF: a two-byte length, then
                                // modified UTF-8. Example: a 10-character ASCII query makes 12
                                // bytes, and with bodyStart 4 and bodyEnd 20, Content-Length is 12
                                // + 16 = 28.
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                DataOutputStream dis = new DataOutputStream(bos);

                                dis.writeUTF(query);
                                dis.flush();

                                byte full[] = bos.toByteArray();
                                int contentLength = full.length;
                                if (body != null) {
                                    contentLength += bodyEnd - bodyStart;
                                }
                                connection.setRequestMethod(HttpConnection.POST);
                                connection.setRequestProperty("Content-Length", Integer.toString(contentLength));

                                output = connection.openDataOutputStream();
                                output.write(full);
                                if (body != null) {
                                    // Content-Length counts bodyEnd - bodyStart body bytes, and
                                    // so does this write.
                                    output.write(body, bodyStart, bodyEnd - bodyStart);
                                }
                                output.flush();
                                try { dis.close(); } catch (Exception ignore) {}
                                try { bos.close(); } catch (Exception ignore) {}
                            }

                            // Reading the response code completes the request. It sits inside this
                            // try so that a failure here also becomes ConnectionNotFoundException
                            // and can trigger the route switch.
                            responseCode = connection.getResponseCode();
                        }
                        catch (ConnectionNotFoundException e) {
                            // It is rethrown as is so it is not wrapped a second time.
                            throw e;
                        }
                        catch (Exception e) {
                            throw new ConnectionNotFoundException(e.getMessage());
                        } finally {
                            if (reconnect == true) {
                                reconnect = false;
                            }
                        }
                        // A non-200 code becomes an IOException, which is recorded and retried
                        // without switching the route.
                        if (responseCode != HttpConnection.HTTP_OK) {
                            throw new IOException("HTTP response code: " + responseCode);
                        }
                        System.gc();
                        input = connection.openDataInputStream();

                        byte[] payload = null;
                        try {
                            // getLength gives -1 when the server sent no length. In that case, or
                            // when nothing is available yet, the reply is read to end of stream,
                            // or with readWithTimeout on a slow platform; otherwise exactly length
                            // bytes are read.
                            int length = (int)connection.getLength();
                            if (length == -1 || input.available() == 0) {
                                // length unknown or nothing buffered yet
                                if(slowPlatform) {
                                    payload = readWithTimeout(input);
                                } else {
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    int c;
                                    while ((c = input.read()) != -1) {
                                        bos.write(c);
                                    }
                                    payload = bos.toByteArray();
                                    bos.close();
                                }
                            } else {
                                payload = new byte[length];
                                input.readFully(payload);
                            }

                            System.gc();

                        } catch (IOException ioEx) {
                            throw new ProtocolException(ioEx.getMessage());
                        }
                        // The connection is released before the reply is parsed and the callback
                        // runs.
                        closeStreams();

                        DataInputStream dis = null;
                        ByteArrayInputStream bis = null;
                        ByteArrayOutputStream bos = null;

                        try {
                            // The reply is a writeUTF string followed by an optional binary part;
                            // bos stays null when nothing follows the string.
                            bis = new ByteArrayInputStream(payload);
                            dis = new DataInputStream(bis);
                                 String responseText = dis.readUTF();

                                int b = dis.read();
                                if (b != -1) {
                                    bos = new ByteArrayOutputStream();
                                    do {
                                        bos.write(b);
                                        b = dis.read();
                                    }
                                    while (b != -1);
                                }

                            boolean    connectNow = false;
                        try {
                            // A reply equal to the code-80 command, paramDelimiter and the current
                            // session id, ignoring case, is not passed to onResponse. Instead a
                            // code-81 request carrying the session id is queued on
                            // MainMIDlet.connection with the same url and callback. If that reply
                            // also starts with the code-82 command, an exception is raised
                            // instead.
                            String serverInfoReply = CommandCodes.codeToCommand(80) + (char) CommandCodes.paramDelimiter;
                            if (responseText.startsWith(serverInfoReply) &&
                                      ((serverInfoReply + MainMIDlet.session.sessionId).toLowerCase()).
                                              equals(responseText.toLowerCase())) {
                                if (responseText.startsWith(CommandCodes.codeToCommand(82)+
                                               (char) CommandCodes.paramDelimiter))
                                           throw new Exception("Worker 's Err,"+responseText);
                                MainMIDlet.connection.enqueue (
                                             url,
                                             new TextBuffer(81,
                                             MainMIDlet.session.sessionId),
                                             callback,
                                             true, null, 0, 0);
                                connectNow = true;
                            }


                        } catch (Exception e) {
                        // Errors in this check reach the callback, but connectNow is still false,
                        // so onResponse below is called as well.
                        callback.showError("Server Err!please relogin again!"+e.getMessage());
                        }

                             // onResponse gets the trimmed text, null, and the trailing bytes or
                             // null.
                             if(!connectNow)
                              callback.onResponse(
                                     responseText.trim(), null,
                                     (bos == null)?null:bos.toByteArray()
                                     );
                        } catch (Exception e) {
                            // Any parsing or callback exception becomes ProtocolException.
                            throw new ProtocolException(e.getMessage());
                        } finally {
                            try {
                                if (bos != null) bos.close();
                                if (dis != null) dis.close();
                                if (bis != null) bis.close();
                            } catch(Exception dummy) {}
                        }
                        // On success, any earlier attempt's failure is cleared and the retry loop
                        // ends.
                        exrc = null;
                        break TEST;

                    }

                    catch (ConnectionNotFoundException ex) {
                        // After the route has been switched once, the next connect or send failure
                        // ends the loop. Example: with autoRefresh true, attempt 0 fails and flips
                        // the route, and a failure on attempt 1 breaks out after two attempts.
                        exrc = ex;
                        if (codeFlipped) {
                            break;
                        }
                        // switch the proxy mode once, on a retry or when the account allows it
                        if (it != 0 || MainMIDlet.account.autoRefresh) {
                            useAutoLogin = !useAutoLogin;
                            codeFlipped = true;
                        }
                    }
                    catch (ProtocolException ex) {
                        // These failures retry on the same route.
                        exrc = ex;
                    }
                    catch (IOException ex) {
                        exrc = ex;
                    }
                    catch (Exception ex) {
                        exrc = ex;
                    }
                    catch (OutOfMemoryError ex) {
                        // Out-of-memory is turned into an ordinary exception so its message can
                        // reach the callback.
                        exrc = new Exception("OutOfMemory:"+ex.getMessage());
                        System.gc();
                    }
                    catch (Throwable ex) {
                        exrc = new Exception("FError:"+ex.getMessage());
                    }
                    finally {
                        // This runs after every attempt, whether it succeeded or failed.
                        closeStreams();
                    }
                }
                // The last attempt's failure is shown through the callback and rethrown only to
                // skip the account update. The empty catch below swallows it, so the worker thread
                // keeps running.
                if (exrc != null) {

                    callback.showError(exrc.getMessage());
                    throw exrc;
                } else {

                    // A route switch that led to success is saved to the account, so later sends
                    // start on that route.
                    if(codeFlipped  == true)       {
                     MainMIDlet.account.autoLogin = useAutoLogin;
                     MainMIDlet.account.save();
                   }

                }
            }
            catch (Exception ex) {
            }
            // cleanup - remove the first element
            synchronized (this) {
                try {
                    // This is skipped when clearQueues ran during the send, because index 0 may
                    // then belong to a newer entry.
                    if (headInFlight) {
                        urls.removeElementAt(0);
                        requests.removeElementAt(0);
                        callbacks.removeElementAt(0);
                        flags.removeElementAt(0);
                        bodies.removeElementAt(0);
                        bodyStarts.removeElementAt(0);
                        bodyEnds.removeElementAt(0);
                    }
                    headInFlight = false;
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }


}
