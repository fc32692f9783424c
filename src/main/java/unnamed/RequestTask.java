/*
 * A TimerTask that, when run, builds a request for its target screen's type and queues it on the
 * shared HttpWorker, with this task as the response listener. onResponse splits the reply's first
 * section into a command name and an optional value, maps the name to a numeric code, and then
 * throws an error that is shown on the screen, forwards the whole response to the screen, or calls
 * runCommand. The running flag lets run send only once until runCommand clears it. The request and
 * response codes are numeric constants kept in step with CommandCodes.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Task for sending requests and handling responses.
 */
public final class RequestTask extends TimerTask implements MailResponseListener {

    private PagedList target;
    private int mode;
    /**
     * Set when run starts and cleared only in runCommand, so a repeating timer does not send again
     * while a request is outstanding.
     */
    private boolean running = false;

    public RequestTask(PagedList target, int mode) {
        this.target = target;

        this.mode = mode;


    }

    /**
     * The response is split by sectionDelimiter, the first section by fieldDelimiter, and the
     * first field by paramDelimiter, for example NAME, paramDelimiter, VALUE gives cmdname NAME
     * and cmdvalue VALUE; without a param delimiter cmdvalue is empty.
     */
    public final void onResponse(String response,
            Hashtable attachments, byte[] data)
            throws ProtocolException {

        try {
            if (response == null || response.length() < 1) {
                throw new ProtocolException(Strings.protocolErrorPrefix + Strings.emptyResponseText);
            }

            // parse server response
            String codes[] = StringSplitter.split(response, CommandCodes.sectionDelimiter);
            if (codes.length < 1) {
                throw new ProtocolException(Strings.protocolErrorPrefix + Strings.malformedResponseText);
            }
            String[] cmdFields = StringSplitter.split(codes[0], CommandCodes.fieldDelimiter);
            if (cmdFields.length < 1) {
                throw new ProtocolException(Strings.protocolErrorPrefix
                        + Strings.malformedResponseText);
            }
            String params = cmdFields[0];
            String temps[] = StringSplitter.split(params, CommandCodes.paramDelimiter);
            if (temps.length < 1) {
                throw new ProtocolException(Strings.protocolErrorPrefix
                        + Strings.malformedResponseText);
            }
            String cmdname = temps[0];
            String cmdvalue = temps.length > 1 ? temps[1] : "";

            int code = CommandCodes.commandToCode(cmdname);

            switch (code) {
                    // 如果服务器发送的错误信息，则提示错误信息
                case 36:
                case 39:
                case 49:
                    throw new Exception("err:" + cmdvalue);
                // Codes 37 and 50 are refused for a detail screen and 40 for a list screen;
                // otherwise these codes go to runCommand.
                case 37:
                    if (target instanceof MessageDetailScreen) {
                        throw new Exception("Sys err!");
                    }
                    runCommand(cmdFields);
                    return;
                case 40:
                    if (target instanceof MessageListScreen) {
                        throw new Exception("Sys err!");
                    }
                    runCommand(cmdFields);
                    return;
                case 50:
                    if (target instanceof MessageDetailScreen) {
                        throw new Exception("sys err!");
                    }
                    runCommand(cmdFields);
                    return;

                // Code 84 is forwarded only to a MailScreen target; for any other target it is
                // consumed silently.
                case 84:
                    if ((target instanceof MailScreen)) {
                        ((MailScreen) target).onResponse(response, attachments, null);

                    }

                    return;
                // For these codes the server's value becomes the displayed error text.
                case 85:
                case 88:


                    throw new Exception(cmdvalue);

                case 86:
                    runCommand(cmdFields);
                    return;

                // Unrecognised codes pass the whole response to a list or detail screen to parse.
                default:

                    if (target instanceof MessageListScreen) {


                        ((MessageListScreen) target).onResponse(response, attachments, null);

                    } else if (target instanceof MessageDetailScreen) {
                        ((MessageDetailScreen) target).onResponse(response, attachments,
                                null);


                    } else {
                        throw new Exception("sys err!");
                    }




            }
        } catch (ProtocolException e) {


            // Protocol errors go back to the caller, unlike the other exceptions, which the target
            // screen displays.
            throw e;

        } catch (Exception exp) {
            // This includes the exceptions thrown deliberately in the switch above.
            showError(exp.getMessage());
        }
    }

    public final void run() {
        if (running) {
            return;
        }
        running = true;
        try {

            // Mail and mail-list targets send nothing from here.
            if ((this.target instanceof MailScreen)
                    || (this.target instanceof MailListScreen)) {
                return;
            }

            // build the request for the current screen
            TextBuffer buf = null;
            if (this.target instanceof MessageListScreen) {
                // A mode of -999 makes a list screen send request code 48 instead of 35.
                if (mode == -999) {
                    buf = new TextBuffer(48,
                            MainMIDlet.session.sessionId);
                } else {


                    buf = new TextBuffer(35,
                            MainMIDlet.session.sessionId);
                }
            } else if (this.target instanceof MessageDetailScreen) {
                buf = new TextBuffer(38,
                        MainMIDlet.session.sessionId);
            } else if (this.target instanceof MailScreen) {
                buf = new TextBuffer(87,
                        MainMIDlet.session.sessionId);
            } else {
                showError("Sys err!");

            }
            // The reply comes back through onResponse on this task. Exceptions while building or
            // queuing are shown on the target screen.
            MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken,
                    buf,
                    this, false, null, -1, -1);
        } catch (Exception exp) {
            showError(exp.toString());
        }

    }

    /**
     * Routes the message to whichever screen type the target is; targets of other types show
     * nothing.
     */
    public final void showError(String error) {
        if (this.target instanceof MessageListScreen) {
            ((MessageListScreen) this.target).showError(error);

        } else if (this.target instanceof MessageDetailScreen) {
            ((MessageDetailScreen) this.target).showError(error);

        }

        if (this.target instanceof MailScreen) {
            ((MailScreen) this.target).showError(error);

        }
    }

    /**
     * Clears running so the next run can send again. When field 1 is non-empty it becomes the
     * detail text, for example fields [X, Inbox] call setDetailText("Inbox").
     */
    private void runCommand(String[] cmdFields) {

        this.running = false;
        String folder = "";
        if (cmdFields.length > 1) {
            folder = cmdFields[1];
        }
        // the remaining numeric fields are parsed but not used
        if (cmdFields.length > 2) {
            try {
                Integer.parseInt(cmdFields[2]);
            } catch (Exception e) {
            }
        }
        if (cmdFields.length > 3) {
            try {
                Integer.parseInt(cmdFields[3]);
            } catch (Exception e) {
            }
        }
        if (cmdFields.length > 4) {
            try {
                Integer.parseInt(cmdFields[4]);

            } catch (Exception e) {
            }

        }
        if (folder.length() > 0) {

            PagedList.screen.setDetailText(folder);

        }
    }
}
