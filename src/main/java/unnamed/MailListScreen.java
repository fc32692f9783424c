/*
 * Shows pages of items for a selected Rule fetched from the server and lets the user step between
 * them. reloadPage sends a QATT request through the shared connection with this object as
 * listener. onResponse parses the reply, stores the page with insertPage and opens the pending
 * page, and concatItems lays a page's items out on a MessageCanvas and makes it current. The
 * soft-key commands step between pages and Back returns to the screen that opened this one; server
 * errors go to an alert, expiry and duplicate login to the session.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class MailListScreen extends PagedList implements MailResponseListener, CommandListener {
    /**
     * Identifier sent as the first line of every page request.
     */
    private String messageId = null;

    private Command backCommand;
    private Command deleteCommand;
    private Command replyCommand;
    private Command sendCommand;
    private Command markCommand;

    private MessageCanvas mailList;
    private Displayable parentScreen;
    private MainMIDlet midlet;

    /**
     * Folder sent with page requests; each QATTOK reply overwrites it with the folder named in the
     * reply, or with an empty string when the reply has no seventh parameter.
     */
    private String folderName = null;
    private Rule selectedMail = null;

    public MailListScreen(
            MainMIDlet midlet,
            Displayable parentScreen,
            Rule selectedMail,
            String messageId,
            String folderName) {
        this.midlet = midlet;
        this.parentScreen = parentScreen;
        this.messageId = messageId;
        this.selectedMail = selectedMail;
        this.folderName = folderName;

        // Back uses type EXIT with priority 10 while the paging commands use type OK with
        // priorities 2 to 5; in MIDP a lower number means a higher priority, so paging commands
        // are offered ahead of Back.
        this.backCommand = new Command(
                Strings.backLabel,
                Command.EXIT,
                10);

        this.sendCommand = new Command(
                Strings.sendLabel,
                Command.OK,
                2);

        this.replyCommand = new Command(
                Strings.replyLabel,
                Command.OK,
                3);


        this.markCommand = new Command(
                Strings.markLabel,
                Command.OK,
                4);

        this.deleteCommand = new Command(
                Strings.deleteLabel,
                Command.OK,
                5);

        // The canvas starts with an empty PageVector and gets all five commands with this object
        // as listener, so presses on the canvas reach commandAction.
        this.mailList = new MessageCanvas(this.selectedMail, new PageVector());
        this.mailList.addCommand(this.backCommand);
        this.mailList.addCommand(this.sendCommand);
        this.mailList.addCommand(this.replyCommand);
        this.mailList.addCommand(this.markCommand);
        this.mailList.addCommand(this.deleteCommand);
        this.mailList.setCommandListener(this);

    }

    /**
     * The server numbers pages from 1, so the zero-based index is raised by one before sending,
     * and onResponse lowers it again. The lines sent are message id, folder, entry name and
     * page number.
     */
    protected final void reloadPage(int pageno) throws Exception {
        super.reloadPage(pageno);
        pageno++;
        TextBuffer message = null;

        message = new TextBuffer(83, MainMIDlet.session.sessionId); // QATT
        message.addLine(this.messageId);
        message.addLine(this.folderName);
        message.addLine(this.selectedMail.name);
        message.addLine(Integer.toString(pageno));
        // Passing this as the listener routes the server's reply to onResponse.
        MainMIDlet.connection.enqueue(
                MainMIDlet.session.sessionToken,
                message, this,
                false, null, -1, -1);
    }// reloadPage

    /**
     * Paging commands run inside the try so an exception from paging becomes an alert; each
     * returns at once, so only Back reaches the check after the catch. Send moves to the next
     * page, Reply to the last, Mark to the previous and Delete to the first.
     */
    public final void commandAction(Command com, Displayable disp) {
        try {
            if (com == this.sendCommand) {
                this.gotoNext();
                return;
            }
            else if (com == this.replyCommand) {
                this.gotoLast();
                return;
            }
            else if (com == this.markCommand) {
                this.gotoPrev();
                return;
            }
            else if (com == this.deleteCommand) {
                this.moveFirst();
                return;
            }
        }
        catch (Exception e) {
            this.showError(e.toString());
        }

        if (com == this.backCommand) {
            Display.getDisplay(this.midlet).setCurrent(this.parentScreen);
            return;
        }
    }

    /**
     * The timer is stopped even for a null message, which then returns without an alert. Otherwise
     * the paged screen is hidden and an info alert is shown that leads back to the parent screen.
     */
    public final void showError(String message) {
        this.stopTimer();
        if (message == null) {
            return;
        }
        PagedList.hideScreen();
        MainMIDlet.alertHandler.show(
                Strings.alertTitle,
                message,
                AlertType.INFO,
                this.midlet,
                this.parentScreen);
    }

    /**
     * Parsing follows the nesting of the CommandCodes delimiters: sections, then lines of the
     * first section, then parameters of that section's first line. For QATTOK the parameters are
     * command, an argument, page number counted from 1, page count, rows per page, total count and
     * an optional folder name, and the second section holds the entries. ProtocolException goes up
     * to the caller; any other failure, including an unknown command name, is shown through
     * showError.
     */
    public final void onResponse(String stCommand, Hashtable headers, byte[] content) throws ProtocolException {
        try {
            if (stCommand == null || stCommand.length() < 1) {
                throw new ProtocolException(
                        Strings.errorPrefix + Strings.missingParams);
            }
            // bölümlere ayýr.
            String[] sections = StringSplitter.split(
                    stCommand,
                    CommandCodes.sectionDelimiter);
            if (sections.length < 1) {
                throw new ProtocolException(
                        Strings.errorPrefix + Strings.invalidParams);
            }
            //komut ve argümanlarýný ayýr.
            String[] lines = StringSplitter.split(
                    sections[0],
                    CommandCodes.fieldDelimiter);
            if (lines.length < 1) {
                throw new ProtocolException(
                        Strings.errorPrefix + Strings.invalidParams);
            }
            String commandLine = lines[0];
            String[] params = StringSplitter.split(
                    commandLine,
                    CommandCodes.paramDelimiter);
            if (params.length < 1) {
                throw new ProtocolException(
                        Strings.errorPrefix + Strings.invalidParams);
            }
            //komutu ve argümanlarýný parse et.
            String command = params[0];

            // An unrecognised name throws here with "<name> is not a valid command.", which ends
            // up in an alert.
            int intCmd = CommandCodes.commandToCode(command);
            String args1 = params[1];

            switch (intCmd) {
                case 84: { // QATTOK
                    this.stopTimer();
                    String nodeText = "";
                    if (sections.length < 2) {
                        throw new Exception(Strings.noResults);
                    }
                    nodeText = sections[1];
                    Vector rules = MailCommand.parseEntryText(nodeText);
                    if (rules == null || rules.size() < 1) {
                        throw new Exception(Strings.noResults);
                    }
                    String foldername = "";
                    try {
                        // Server page numbers start at 1, so a newPageno of 3 is stored at index
                        // 2; a non-numeric value or too few parameters lands in the catch and is
                        // shown prefixed with err:.
                        int newPageno = Integer.parseInt(params[2]);
                        int pageCount = Integer.parseInt(params[3]);
                        int rowsPerPage = Integer.parseInt(params[4]);
                        // total mail count, only validated
                        Integer.parseInt(params[5]);
                        if (params.length > 6) {
                            foldername = params[6];
                        }
                        this.folderName = foldername;
                        this.insertPage(
                                newPageno - 1,
                                rules);

                        this.pageCount = pageCount;
                        this.pageSize = rowsPerPage;
                    }
                    catch (Exception e) {
                        throw new Exception("err:" + e.toString());
                    }
                    // Opens pendingPage from the base class at row 0, now that the page from the
                    // reply has been inserted.
                    this.openPage(this.pendingPage, 0);
                    break;
                }
                case 7: { // EXPIRED
                    this.stopTimer();
                    // Expiry and duplicate login are reported through the session rather than by
                    // an alert on this screen; the first argument after the command is appended to
                    // the expiry text.
                    MainMIDlet.session.errorMessage = Strings.expiredPrefix + " " + args1;
                    MainMIDlet.session.reportStatus();
                    break;
                }
                case 41: { // HAS_LOGIN
                    // Clears this list before the duplicate login is reported.
                    this.clear();
                    MainMIDlet.session.errorMessage = Strings.hasLoginText;
                    MainMIDlet.session.reportStatus();
                    break;
                }
                default: {
                    // Any other recognised command, QATTERR included, becomes an error alert
                    // showing its first argument.
                    throw new Exception("err:" + args1);
                }
            } //switch
        }
        catch (ProtocolException prE) {
            throw prE;
        }
        catch (Exception e) {
            this.showError(
                    e.getMessage());
        }
        finally {
            // Runs on every path, the rethrown ProtocolException included.
            MainMIDlet.collectGarbage();
        }
    }// onResponse

    /**
     * Replaces the canvas content rather than adding to it: the list is emptied and its cursor
     * reset before each Rule is laid out by buildLines.
     */
    public final void concatItems(
            Vector newItems) {
        int crunchedCount = 0;

        this.mailList.list.removeAllElements();
        this.mailList.list.cursor = 0;

        for (int i = 0; i < newItems.size(); i++) {
            Rule m = (Rule) newItems.elementAt(i);
            String scoreStr = (String) m.value;
            // Each Rule's value must be a String; the lengths of all of them add up to the
            // character count shown in the header.
            crunchedCount += scoreStr.length();
            this.mailList.buildLines(m);
        }
        String charCountStr = Integer.toString(crunchedCount);
        // currentPage is zero-based, so it is shown plus one: with currentPage 0, pageCount 3 and
        // values of 10 and 25 characters, the header starts 1/3 and reports 35 characters.
        this.mailList.header = Integer.toString(this.currentPage + 1) + "/" + Integer.toString(this.pageCount) +
                "(" + Strings.pagesLabel + ")" + " " + Strings.itemsLabel + ":" + charCountStr + Strings.charsUnit;

        // Makes the canvas the current screen each time a page is laid out.
        Display.getDisplay(this.midlet).setCurrent(this.mailList);
    }// concatItems
}// class MailListScreen
