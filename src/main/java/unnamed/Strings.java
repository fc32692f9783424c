/*
 * Holds the display texts and the four shared icons as static fields, plus the descriptor settings
 * read when an instance is made. The constructor fills the static settings and icons as well as
 * the per-instance platformName and clientId, so the settings and icons stay null until an
 * instance exists, and each new instance reads them again. Screens read the texts directly;
 * AccountStore, for example, labels its commands with editLabel, newLabel, deleteLabel, okLabel
 * and backLabel and shows noSelection when nothing is selected.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The texts and shared icons of every screen, and the settings that the descriptor carries:
 * Mail-Server (the gateway's host:port) and Mail-Proxy (the URL of the proxy route).
 */
public final class Strings {
    /**
     * A fixed name for display; clientId is built from the descriptor's MIDlet-Name instead.
     */
    public static final String appName = "Mail";
    public static final String appVersion = "1.0";

    // settings read from the descriptor
    public static String serverHostName = null;
    /**
     * Like serverHostName, null until the constructor runs, and still null afterwards if the
     * descriptor has no Mail-Proxy.
     */
    public static String proxyAddress = null;

    /**
     * listIcon marks each entry of AccountStore's list; when list.png cannot be loaded it stays
     * null and entries show no image.
     */
    public static Image listIcon = null;
    public static Image inlineIcon = null;
    /**
     * All four icons are shared by every screen, and each constructor call sets them anew.
     */
    public static Image scrollUpIcon = null;
    public static Image scrollDownIcon = null;

    // sent with every request and in LOGIN
    public String platformName;
    /**
     * These two are instance fields, unlike the settings above, so each Strings object carries its
     * own platformName and clientId.
     */
    public String clientId;
    public static final String requestAction = "login";
    public static final String screenTag = "midp2";

    // main menu, login and about
    public static final String menuConnect = "Connect";
    public static final String menuAccount = "Account";
    public static final String menuAbout = "About";
    public static final String loginTitle = "Login";
    public static final String loginHint = "E-mail and password of your mail gateway login";
    public static final String usernameLabel = "E-mail";
    public static final String passwordLabel = "Password";
    public static final String loginErrorPrefix = "The login could not be saved:";
    public static final String versionLabel = "Version";
    public static final String aboutLine1 = "Reads and sends your mail";
    public static final String aboutLine2 = "through the mail gateway.";
    public static final String lastSyncLabel = "Last sync";
    public static final String exitQuestion = "Quit the application";

    // commands
    public static final String exitLabel = "Exit";
    public static final String quitLabel = "Quit";
    /**
     * okLabel and alertOkLabel hold the same text but are separate constants.
     */
    public static final String okLabel = "OK";
    public static final String backLabel = "Back";
    public static final String cancelLabel = "Cancel";
    public static final String refreshLabel = "Refresh";
    public static final String saveLabel = "Save";
    public static final String openLabel = "Open";
    public static final String editLabel = "Edit";
    public static final String newLabel = "New";
    public static final String removeLabel = "Remove";
    public static final String recordsLabel = "Records";
    public static final String deleteLabel = "Delete";
    public static final String sendLabel = "Send";
    public static final String replyLabel = "Reply";
    public static final String markLabel = "Mark";
    public static final String view = "View";
    public static final String forward = "Forward";
    public static final String alertOkLabel = "OK";
    public static final String alertCancelLabel = "Cancel";

    // alerts and session
    public static final String alertTitle = "Notice";
    public static final String infoTitle = "Info";
    public static final String noticeTitle = "Notice";
    /**
     * Titles every error alert in the mailbox and message screens, and is also the alert text when
     * an exception has no message.
     */
    public static final String errorTitle = "Error";
    public static final String successTitle = "Success";
    public static final String errorPrefix = "Error: ";
    public static final String failurePrefix = "Failed: ";
    /**
     * Joined with a space and the reply's first parameter by the mailbox and message screens on
     * code 7.
     */
    public static final String expiredPrefix = "Expired:";
    public static final String okMessage = "Done.";
    public static final String loggedInElsewhereText = "Logged in elsewhere, please log in again.";
    public static final String status = "Status:";
    public static final String connectingText = "Connecting...";
    public static final String progressTitle = "Please wait";
    public static final String progressLabel = "Working";
    public static final String progressText = "Loading";
    public static final String pleaseWait = "Please wait";
    public static final String waitText = "Connecting to the gateway";
    public static final String rememberText = "The route is picked automatically.";
    public static final String loggingInText = "Logging in...";
    public static final String loginFailedText = "Login failed: wrong e-mail or password.";
    public static final String sessionExpiredText = "The session has ended, please log in again.";
    /**
     * Same text as sessionExpiredText; the mailbox and message screens set this one as the
     * session's error message on code 41.
     */
    public static final String hasLoginText = "The session has ended, please log in again.";
    public static final String accountLockedText = "The account has expired.";
    public static final String serverError = "Server error";
    public static final String logoutTitle = "Log out";
    public static final String logoutQuestion = "Log out of the gateway";
    public static final String sessionLabel = "Session";
    public static final String commandLabel = "Command";
    public static final String userLabel = "User";
    public static final String addressLabel = "Address";
    public static final String argumentLabel = "Argument";
    public static final String serverLabel = "Server";
    public static final String enabledText = "enabled";
    public static final String disabledText = "disabled";

    // protocol errors
    public static final String protocolErrorPrefix = "Protocol error: ";
    /**
     * Appended to protocolErrorPrefix for a null or empty reply, giving "Protocol error: empty
     * response".
     */
    public static final String emptyResponseText = "empty response";
    public static final String malformedResponseText = "malformed response";
    public static final String badFormat = "bad format";
    public static final String missingParams = "missing parameters";
    public static final String invalidParams = "invalid parameters";
    public static final String reloadFailed = "Not enough memory to load the page.";
    public static final String outOfMemory = "Out of memory";

    // accounts and records
    public static final String accountsTitle = "Accounts";
    public static final String accountEditTitle = "New account";
    public static final String accountSettingsText = "Mail account";
    public static final String serverSettingsText = "Servers";
    public static final String nameLabel = "Name";
    public static final String valueLabel = "Value";
    public static final String popHostLabel = "POP host";
    public static final String popPortLabel = "POP port";
    public static final String smtpHostLabel = "SMTP host";
    public static final String smtpPortLabel = "SMTP port";
    public static final String invalidNameMessage = "Please enter a name.";
    public static final String emptyPasswordMessage = "Please enter a password.";
    public static final String photoFollowsText = "The mail is on its way; its photo follows.";

    // compose
    public static final String composeTitle = "New mail";
    public static final String to = "To";
    public static final String cc = "Cc";
    public static final String subject = "Subject";
    public static final String body = "Text";
    public static final String defaultText = "";
    public static final String takePhoto = "Photo";
    public static final String recipientsLabel = "Recipients";
    public static final String invalidInput = "Please check the addresses.";
    public static final String mailSent = "The mail has been sent.";

    // mailbox and message screens
    public static final String inboxTitle = "Inbox";
    /**
     * The four paging labels name the commands of the mailbox list; the message canvas uses the
     * next and previous ones.
     */
    public static final String nextLabel = "Next page";
    public static final String prevLabel = "Previous page";
    public static final String firstLabel = "First page";
    public static final String lastLabel = "Last page";
    /**
     * Labels the mailbox's check command, which asks for the sentinel page -999.
     */
    public static final String checkMailLabel = "New mail";
    /**
     * Labels the canvas command that opens the message's attachment screen.
     */
    public static final String attachmentsLabel = "Attachments";

    // attachments and pages
    public static final String attachmentsTitle = "Attachments";
    public static final String total = "pages";
    public static final String pageLabel = "Items";
    public static final String pagesLabel = "pages";
    public static final String itemsLabel = "Chars";
    public static final String charsUnit = "";
    public static final String noSelection = "Nothing selected.";
    /**
     * Same text as noSelection, kept as a separate constant.
     */
    public static final String noItemSelected = "Nothing selected.";
    public static final String notFolder = "This entry cannot be opened.";
    public static final String noEntries = "No entries.";
    public static final String noResults = "No entries.";
    public static final String invalidCount = "Invalid count.";

    /**
     * Reads the settings from the descriptor and loads the icons; an icon that fails stays null.
     */
    public Strings(MIDlet midlet) {
        // getAppProperty gives null for a missing attribute, which leaves the setting null.
        serverHostName = midlet.getAppProperty("Mail-Server");
        proxyAddress = midlet.getAppProperty("Mail-Proxy");
        // A platform without the microedition.platform property gets the fixed name MIDP-2.0
        // instead of null.
        platformName = System.getProperty("microedition.platform");
        if (platformName == null) {
            platformName = "MIDP-2.0";
        }
        // Name and version are joined by '/'; a missing attribute shows up as "null" through
        // string concatenation.
        clientId = midlet.getAppProperty("MIDlet-Name") + "/" + midlet.getAppProperty("MIDlet-Version");
        // Each icon is read from resourcePath, so list.png is loaded from /res/list.png.
        listIcon = load("list.png");
        inlineIcon = load("inline.png");
        scrollUpIcon = load("up.png");
        scrollDownIcon = load("down.png");
    }

    /**
     * Any failure, a missing resource included, yields null instead of an exception, so one absent
     * icon never stops the constructor or the other icons.
     */
    private static Image load(String name) {
        try {
            return Image.createImage(Config.resourcePath + name);
        } catch (Exception e) {
            return null;
        }
    }
}
