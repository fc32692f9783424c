/*
 * Parses the server's reply text, which is split into lines on fieldDelimiter and each line into
 * tokens on paramDelimiter. parseCommand builds a MailCommand from the first line's command code
 * and first parameter. For code 2 it also stores a status text in the session and keeps the later
 * lines. parseEntries turns lines into Rule objects, and applyResponse reads paging numbers and
 * message-header lines into a MessageListScreen.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Vector;

public final class MailCommand extends CommandCodes
{

    public static final Vector parseEntryText(String entryText)
    {
        // Null or empty text returns null, and so does any exception from parseEntries, so callers
        // cannot tell these cases apart.
        if (null != entryText && entryText.length() >= 1)
        {
            String[] entryLines = StringSplitter.split(entryText, fieldDelimiter);
            try
            {
                return parseEntries(entryLines);
            }
            catch (Exception ex)
            {
                // EXIT
            }
        }
        return null;
    }

    /**
     * Throws ProtocolException for null or empty input, or for a first line without tokens.
     * Otherwise the code comes from the first token, and the payload is the second token or empty
     * when there is none.
     */
    public static final MailCommand parseCommand(String commandText) throws Exception
    {
        if (null != commandText && commandText.length() >= 1)
        {
            // Split
            String[] commandLines = StringSplitter.split(commandText, fieldDelimiter);
            if (commandLines.length < 1)
            {
                throw new ProtocolException(Strings.errorPrefix + Strings.badFormat);
            }
            // Command line
            String commandLine = commandLines[0];
            String[] commandTokens = StringSplitter.split(commandLine, paramDelimiter);
            if (commandTokens.length < 1)
            {
                throw new ProtocolException(Strings.errorPrefix + Strings.badFormat);
            }
            // Parse Command
            String commandToken = commandTokens[0];
            MailCommand response = new MailCommand();
            response.code = CommandCodes.commandToCode(commandToken);
            response.payload = commandTokens.length > 1 ? commandTokens[1] : "";
            // Parse other lines
            switch (response.code)
            {
                // For code 2, the third token of the command line becomes the session status text.
                // Every later line is queued unparsed in arguments.
                case 2:
                    int nextLine = 1;
                    try
                    {
                        commandTokens = StringSplitter.split(commandLines[0], paramDelimiter);
                        // A first line with fewer than three tokens fails here and is rethrown as
                        // a bad-format ProtocolException that carries the original exception's
                        // text.
                        MainMIDlet.session.statusText = commandTokens[2];
                    }
                    catch (Exception ex)
                    {
                        throw new ProtocolException(Strings.errorPrefix + Strings.badFormat + ex.toString());
                    }
                    // Lines from index 1 onward are stored as raw strings, in order.
                    for (int i = nextLine; i < commandLines.length; i++)
                    {
                        response.arguments.addElement(commandLines[i]);
                    }
                    break;
                default:
                    break;
            }
            return response;
        }
        else
        {
            throw new ProtocolException(Strings.errorPrefix + Strings.emptyResponseText);
        }
    }

    public static final Vector parseEntries(String[] commandLines) throws Exception
    {
        Vector response = new Vector();
        for (int i = 0; i < commandLines.length; i++)
        {
            String commandText = commandLines[i];
            String[] tokens = StringSplitter.split(commandText, paramDelimiter);
            // Lines with fewer than six tokens, and any line that throws, are skipped; token 1 is
            // never read. Tokens 4 and 5 are flags that are true only for the exact string "1",
            // and token 6 is optional.
            if (tokens.length >= 6)
            {
                try
                {
                    Rule r = new Rule();
                    r.type = tokens[0];
                    r.content = tokens[5].equals("1");
                    r.openable = tokens[4].equals("1");
                    r.name = tokens[2];
                    r.sizeText = tokens[3];
                    if (tokens.length > 6)
                    {
                        r.value = tokens[6];
                    }
                    response.addElement(r);
                }
                catch (Exception ex)
                {
                    // Ignore
                }
            }
        }
        return response;
    }

    /**
     * Token 2 is a one-based page number, 3 the page count, 4 the offset and 5 the page size;
     * token 6 must parse as an integer but is discarded. A missing or non-numeric token throws
     * before the list is changed.
     */
    public static final int applyResponse(MessageListScreen list, String[] entryLines, String[] commandTokens) throws Exception
    {
        int pageIndex = Integer.parseInt(commandTokens[2]) - 1;
        int pageCount = Integer.parseInt(commandTokens[3]);
        int offset = Integer.parseInt(commandTokens[4]);
        int pageSize = Integer.parseInt(commandTokens[5]);
        Integer.parseInt(commandTokens[6]); // Only checked, value unused
        list.pageCount = pageCount;
        list.offset = offset;
        list.pageSize = pageSize;

        Vector newList = new Vector();
        // entryLines[0] is skipped. Each later line needs at least seven fields whose first holds
        // at least three tokens; otherwise an index exception aborts the call after the paging
        // fields have already been set.
        for (int i = 1; i < entryLines.length; i++)
        {
            // Split line to tokens
            String line = entryLines[i];
            String[] tokens = StringSplitter.split(line, fieldDelimiter);
            String[] params = StringSplitter.split(tokens[0], paramDelimiter);

            // Header
            AccountSettings header = null;
            String msgIndex = params[2];
            String serial = tokens[1];
            String subject = tokens[2];
            String from = tokens[3];
            String received = tokens[4];
            String time = tokens[5];
            String size = tokens[6];

            // Construct entry
            header = new AccountSettings();
            header.messageId = msgIndex;
            header.serial = serial;
            header.subject = subject;
            header.from = from;
            header.received = received;
            try
            {
                // The time is parsed and the result dropped, so a bad value is ignored and the
                // header receives no time.
                Integer.parseInt(time);
            }
            catch (Exception ex)
            {
                // Ignore
            }
            header.size = size;

            // Add to list
            newList.addElement(header);
        }

        int count = newList.size();
        // A page number of 0 or less calls addItems with both leading arguments 0. Only when that
        // returns true are offset and pageCount raised; for example, 25 entries with pageSize 10
        // add 25 to offset and 2 to pageCount. Otherwise the entries go to insertPage at the
        // zero-based page index.
        if (pageIndex < 0)
        {
            if (newList.size() > 0 && list.addItems(0, 0, newList))
            {
                list.offset += newList.size();
                list.pageCount += newList.size() / list.pageSize;
            }
        }
        else
        {
            list.insertPage(pageIndex, newList);
        }

        // Returns the number of entries parsed, whether or not addItems accepted them.
        return count;

    }
}
