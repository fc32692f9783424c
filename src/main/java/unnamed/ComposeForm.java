/*
 * A mail-composing screen with four text fields (to, cc, subject, body) and commands to send, take
 * a photo, choose recipients or go back. Send validates and normalises the fields and calls
 * PagedList.showScreen. It then packs the four field strings with the session id into a TextBuffer
 * and queues it on the shared connection, with this form as the listener. onResponse calls
 * PagedList.hideScreen and maps the reply's command code to a success alert, a session status
 * report or an error alert. The photo command also validates first, and it needs the
 * microedition.media.version system property to be set.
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
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ComposeForm extends Form implements MailResponseListener, CommandListener
{

    public TextField toField = null;
    /**
     * Initial text of the To field, unless the constructor's compose flag replaces it with the
     * title argument.
     */
    private String defaultDomain = "@.com";
    public TextField ccField = null;
    public TextField subjectField = null;
    public TextField bodyField = null;
    // Commands
    private Command sendCommand = null;
    private Command photoCommand = null;
    private Command attachCommand = null;
    private Command backCommand = null;

    /**
     * Screen restored by Back and the one the success alert returns to; it is also handed to
     * CameraForm.
     */
    private Displayable parent;

    public ComposeForm(String title, boolean compose, Displayable displayable)
    {
        // The form's title is always Strings.composeTitle; the title argument is used only as the
        // To prefill when compose is true.
        super(Strings.composeTitle);
        if (compose)
        {
            defaultDomain = title;
        }

        parent = displayable;

        sendCommand = new Command(Strings.sendLabel, Command.OK, 1);
        photoCommand = new Command(Strings.takePhoto, Command.OK, 3);
        // Although named for attachments, this command is labelled with the recipients text and is
        // handled by the attach branch of commandAction, which calls AccountStore.show.
        attachCommand = new Command(Strings.recipientsLabel, Command.OK, 4);
        backCommand = new Command(Strings.backLabel, Command.BACK, 6);
        addCommand(sendCommand);
        addCommand(photoCommand);
        addCommand(attachCommand);
        addCommand(backCommand);
        setCommandListener(this);

        // To, cc and subject take up to 256 characters and the body 512; validateFields only
        // shortens text, so its setString calls stay within these limits.
        toField = new TextField(Strings.to, defaultDomain, 256, TextField.ANY);
        ccField = new TextField(Strings.cc, "", 256, TextField.ANY);
        subjectField = new TextField(Strings.subject, Strings.defaultText, 256, TextField.ANY);
        bodyField = new TextField(Strings.body, Strings.defaultText, 512, TextField.ANY);
        append(toField);
        append(ccField);
        append(subjectField);
        append(bodyField);
    }

    /**
     * Normalises To and cc in place before checking them, so the user sees the trimmed text even
     * when validation fails. Returns false when To fails StringSplitter.isValidEmail, or when cc
     * is non-empty and fails it.
     */
    private boolean validateFields()
    {
        if (toField.getString() != null)
        {
            // Keeps the text after the first ")", and the next line trims it.
            if (toField.getString().indexOf(")") >= 0 && toField.getString().indexOf("(") >= 0)
            {
                toField.setString(toField.getString()
                        .substring(toField.getString().indexOf(")") + 1));
            }
            toField.setString(toField.getString().trim());
        }
        if (ccField.getString() != null)
        {
            ccField.setString(ccField.getString().trim());
        }

        if (!StringSplitter.isValidEmail(toField.getString()))
        {
            return false;
        } // Invalid
        // An empty cc passes; only a non-empty cc is checked.
        if (ccField.getString() != null && ccField.getString().length() > 0
                && !StringSplitter.isValidEmail(ccField.getString()))
        {
            return false;
        } // Invalid
        if ((subjectField.getString() == null || subjectField.getString().length() < 0)
                && (bodyField.getString() == null || bodyField.getString().length() < 0))
        {
            return false;
        } // Invalid
        return true;
    }

    public final void commandAction(final Command command, final Displayable screen)
    {
        if (command == backCommand)
        {
            // Back restores the parent without clearing the fields; the branches below are
            // separate ifs, and each command matches only one of them.
            Display.getDisplay(MainMIDlet.instance).setCurrent(parent);
        }

        // Send
        if (command == sendCommand)
        {
            if (validateFields())
            {
                try
                {
                    // Paired with PagedList.hideScreen, which onResponse and showError call when
                    // the reply or an error arrives.
                    PagedList.showScreen();
                    TextBuffer txt = new TextBuffer(20, MainMIDlet.session.sessionId);
                    // The order of the addLine calls fixes the request's line order: to, cc,
                    // subject, body.
                    txt.addLine(toField.getString());
                    txt.addLine(ccField.getString());
                    txt.addLine(subjectField.getString());
                    txt.addLine(bodyField.getString());
                    // This form is passed as the listener, so the reply arrives in onResponse.
                    MainMIDlet.connection.enqueue(MainMIDlet.session.sessionToken, txt, this, false,
                            null, -1, -1);
                }
                catch (Exception ex)
                {
                    // A failure to build or queue the request goes through showError, which also
                    // calls PagedList.hideScreen to undo the showScreen above.
                    showError(ex.toString());
                }
            }
            else
            {
                MainMIDlet.alertHandler.show(Strings.alertTitle, Strings.invalidInput, AlertType.INFO,
                        MainMIDlet.instance, this);
            }
        }

        // Camera
        if (command == photoCommand)
        {
            boolean captured = false;
            String reason = null;
            // The camera counts as available only when this property is non-null; captured records
            // just that check, and no photo is taken here.
            String version = System.getProperty("microedition.media.version");
            if (null != version)
            {
                captured = true;
            }
            if (captured && validateFields())
            {
                try
                {
                    // CameraForm receives both this form's parent and the form itself.
                    new CameraForm(MainMIDlet.instance, parent, this).showPreview();
                }
                catch (Exception ex)
                {
                    showError(ex.toString());
                    return;
                }
            }
            else
            {
                // Invalid input is reported when the media check passed; otherwise the
                // unsupported-camera text is shown.
                if (captured)
                    reason = Strings.invalidInput;
                else
                    reason = "手机不支持拍照!";
                showError(reason);
            }
            return;
        }

        // Attach
        if (command == attachCommand)
        {
            java.util.Vector attachments = null;
            try
            {
                // Get Email
                String address = "";
                if (toField.getString() != null)
                {
                    address += toField.getString();
                }
                if (ccField.getString() != null)
                {
                    address += ";" + ccField.getString();
                }
                if (address != null && address.length() >= 1)
                {
                    // A comma after the first character is rejected, because only ';' separates
                    // recipients here.
                    if (address.indexOf(",") > 0)
                    {
                        throw new Exception(Strings.invalidInput);
                    }
                    Vector recipients = new Vector();
                    address = address.trim();
                    if (address.length() >= 1)
                    {
                        // Each ';'-separated piece becomes one element of the vector passed to
                        // AccountStore.show.
                        String addresses[] = StringSplitter.split(address, ';');
                        for (int i = 0; i < addresses.length; i++)
                        {
                            recipients.addElement(addresses[i]);
                        }
                        attachments = recipients;
                    }
                }
            }
            catch (Exception ex)
            {
                // Shows the exception's message and returns to this form without calling
                // AccountStore.show.
                MainMIDlet.alertHandler.show(Strings.alertTitle, ex.getMessage(), AlertType.INFO,
                        MainMIDlet.instance, this);
                return;
            }
            AccountStore.show(Strings.recipientsLabel, MainMIDlet.instance, this, attachments);
            return;
        }
    }

    /**
     * Shared error path: calls PagedList.hideScreen, replaces a null message with a fixed text,
     * and shows an info alert that returns to this form.
     */
    public final synchronized void showError(String message)
    {
        PagedList.hideScreen();
        if (message == null)
        {
            message = "UnknowErr4!";
        }
        MainMIDlet.alertHandler.show(Strings.alertTitle, message, AlertType.INFO, MainMIDlet.instance, this);
    }

    public final void show()
    {
        Display.getDisplay(MainMIDlet.instance).setCurrent(this);
    }

    @Override
    public final synchronized void onResponse(String header, Hashtable extraFields, byte[] payload)
    {
        PagedList.hideScreen();
        String commandTokens[] = null;
        String result = null;
        try
        {
            if (null == header || header.length() < 1)
                throw new Exception("Null TEXT");
            // Only the first line of the header is read. Its first token is the command name and
            // its second token, if there is one, is the result text. A missing or empty header
            // throws and ends in showError.
            String[] commandLines = StringSplitter.split(header, CommandCodes.fieldDelimiter);
            if (commandLines.length < 1)
                throw new Exception("No Command Line");
            String commandLine = commandLines[0];
            commandTokens = StringSplitter.split(commandLine, CommandCodes.paramDelimiter);
            if (commandTokens.length < 1)
                throw new Exception("No Command TEXT");
            String commandText = commandTokens[0];
            int command = CommandCodes.commandToCode(commandText);
            result = commandTokens.length > 1 ? commandTokens[1] : "";
            switch (command)
            {
                // Success: the alert returns to the parent screen rather than this form.
                case 22:
                    // OK
                	MainMIDlet.alertHandler.show(Strings.successTitle, Strings.mailSent, AlertType.INFO,
                            MainMIDlet.instance, parent);
                    break;
                // Codes 41 and 7 report through the session status instead of an alert from this
                // form; code 7 appends the result text to the server-error message.
                case 41:
                    MainMIDlet.session.errorMessage = Strings.hasLoginText;
                    MainMIDlet.session.reportStatus();
                    break;
                case 7:
                    MainMIDlet.session.errorMessage = Strings.serverError + " " + result;
                    MainMIDlet.session.reportStatus();
                    break;
                case 21:
                    // Code 21 and any unlisted code are turned into exceptions, so the catch below
                    // shows them with the result text.
                    throw new Exception("Send Error :" + result);
                default:
                    throw new Exception("UnKnow Error :" + result);
            }
        }
        catch (Exception ex)
        {
            showError(ex.toString());
        }
        finally
        {
            // Runs after every reply, whether it was handled or threw.
            MainMIDlet.collectGarbage();
        }
    }
}
