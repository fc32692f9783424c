/*
 * Runs the MIDlet's top-level screens. startApp creates the shared singletons (strings, mail
 * settings, session screen, HTTP worker), loads icons, and builds a three-item implicit menu plus
 * login and about forms, all routed to commandAction. commandAction dispatches on the source
 * screen. The menu opens the login form or the about text, or starts a session once credentials
 * exist and at least one mail entry matches the user email. The login form saves credentials into
 * the shared settings and session. Exit goes through a confirmation form whose quit command calls
 * destroyApp, which wakes the worker thread so it can stop.
 */
package ellarel;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AccountEditForm;
import unnamed.AccountListScreen;
import unnamed.AlertHandler;
import unnamed.Config;
import unnamed.HttpWorker;
import unnamed.MailSettings;
import unnamed.Strings;

/**
 * Application entry point.
 */
public class MainMIDlet extends MIDlet implements CommandListener, ItemStateListener {

    // Resources and session state
    public static Strings resources = null;
    /**
     * These shared objects stay null until startApp runs; RequestTask reads session and connection
     * through these static fields.
     */
    public static AccountListScreen session = null;
    public static MailSettings account = null;
    public static HttpWorker connection = null;
    /**
     * Set in the constructor, so it is available before startApp has built anything else.
     */
    public static MainMIDlet instance;
    public static AlertHandler alertHandler = null;

    // Dialogs and forms
    private Form loginForm;
    private Form aboutForm;
    /**
     * Created lazily by the first showMessage call and reused for every later message.
     */
    public Form messageForm;

    // Main list
    public List mainList;

    // Commands
    private Command exitCommand;
    private Command backCommand;
    public Command quitCommand;
    private Command okCommand;
    private Command saveCommand;
    private Command cancelCommand;
    private Command refreshCommand;

    // Icons
    private Image connectIcon;
    private Image accountIcon;
    private Image logoIcon;
    private Image aboutIcon;

    // Login fields
    private TextField usernameField;
    private TextField passwordField;

    // Screen to return to after login
    private Displayable previousScreen;

    public MainMIDlet() {
        instance = this;
    }

    public void startApp() {

        // initialize
        resources = new Strings(this);
        account = new MailSettings();
        session = new AccountListScreen(this);
        connection = new HttpWorker();

        // Try to load images
        try {
            // A failure on any image leaves all four icons null, including those already loaded,
            // so the menu falls back to text-only entries.
            connectIcon = Image.createImage(Config.basePath + "connect.png");
            accountIcon = Image.createImage(Config.basePath + "account.png");
            Image settingsIcon = Image.createImage(Config.basePath + "settings.png");
            aboutIcon = Image.createImage(Config.basePath + "about.png");
            logoIcon = Image.createImage(Config.basePath + "logo.png");
        } catch (Exception e) {
            connectIcon = null;
            accountIcon = null;
            aboutIcon = null;
            logoIcon = null;
        }

        // create commands
        exitCommand = new Command(Strings.exitLabel, Command.EXIT, 10);
        backCommand = new Command(Strings.backLabel, Command.BACK, 9);
        cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 8);
        refreshCommand = new Command(Strings.refreshLabel, Command.OK, 4);
        saveCommand = new Command(Strings.saveLabel, Command.OK, 2);

        // create main list
        mainList = new List(Strings.appName, List.IMPLICIT);
        // commandAction identifies the chosen entry by comparing its label string, not its index,
        // so these labels must stay distinct.
        mainList.append(Strings.menuConnect, connectIcon);
        mainList.append(Strings.menuAccount, accountIcon);
        mainList.append(Strings.menuAbout, aboutIcon);
        mainList.addCommand(exitCommand);

        mainList.addCommand(refreshCommand);
        mainList.setCommandListener(this);

        alertHandler = new AlertHandler();

        // create login form
        try {
            // Prefilled from the settings as they are at startup; showLogin reloads storage and
            // refills both fields each time it opens.
            usernameField = new TextField(Strings.usernameLabel, account.userEmail,
                    256, TextField.ANY);
            passwordField = new TextField(Strings.passwordLabel, account.password,
                    256, TextField.ANY | TextField.PASSWORD);

            loginForm = new Form(Strings.loginTitle);
            loginForm.append(Strings.loginHint);
            loginForm.append(usernameField);
            loginForm.append(passwordField);
            loginForm.addCommand(saveCommand);
            loginForm.addCommand(cancelCommand);
            loginForm.setCommandListener(this);

        } catch (Exception e) {
        }

        // about screen
        aboutForm = new Form(Strings.menuAbout);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        // show main screen
        showMainList();

        // show login if needed
        if (needsCredentials()) {
            // The main list is set first so showLogin has a screen to return to; if the display
            // still reports none, showLogin falls back to mainList.
            showLogin();
        }
    }

    /**
     * Dispatches on the source screen first; the exit check at the end runs afterwards for every
     * command.
     */
    public final void commandAction(Command cmd, Displayable src) {
        if (src == mainList) {
            if (cmd == List.SELECT_COMMAND
                    || cmd == refreshCommand) {

                MainMIDlet.collectGarbage();

                // The refresh command acts on the highlighted entry exactly as a selection does.
                String selectedItem = mainList.getString(mainList.getSelectedIndex());
                if (selectedItem.compareTo(Strings.menuConnect) == 0) {

                    // connect
                    if (needsCredentials()) {
                        showLogin();
                    } else {
                        // A session starts only when at least one stored mail entry matches the
                        // user email; otherwise the account edit form opens with empty values and
                        // returns to mainList.
                        Vector mails = account.findMailsByAddress(account.userEmail);
                        if (mails != null && mails.size() >= 1) {

                            // start session
                            session.startSession();
                        } else {

                            // show account screen if no account exists
                            AccountEditForm.show(Strings.accountEditTitle,
                                    account.userEmail, this, mainList, false, 0,
                                    "", "", "", "", "", "");
                        }
                    }
                } else if (selectedItem.compareTo(Strings.menuAccount) == 0) {

                    // show login dialog
                    showLogin();
                } else if (selectedItem.compareTo(Strings.menuAbout) == 0) {

                    // build about form text
                    // Deletes from the end until the form is empty, so repeated visits do not
                    // stack copies of the text.
                    while (aboutForm.size() > 0) {
                        aboutForm.delete(aboutForm.size() - 1);
                    }

                    // Builds five lines: app name, version, two about lines, and the last sync
                    // time from the settings.
                    String s = "";
                    s += Strings.appName + "\n";
                    s += Strings.versionLabel + " V" + Strings.appVersion + "\n";
                    s += Strings.aboutLine1 + "\n";
                    s += Strings.aboutLine2 + "\n";
                    s += Strings.lastSyncLabel + "： "
                            + account.lastSyncTime;
                    ImageItem imgItem = new ImageItem("", logoIcon,
                            ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
                            "");

                    aboutForm.append(imgItem);
                    aboutForm.append(s);

                    // set this as current screen
                    Display.getDisplay(this).setCurrent(aboutForm);
                }
            }
        } else if (src == aboutForm) {

            // return to menu
            if (cmd == backCommand) {
                showMainList();
            }
        } else if (src == messageForm) {
            // Only the exit confirmation is handled here; a message form with any other title
            // ignores commands in this branch.
            if (messageForm.getTitle().equals(Strings.exitLabel)) {
                if (cmd == quitCommand) {
                    try {
                        // destroyApp stops the worker before notifyDestroyed tells the platform
                        // the MIDlet has ended.
                        destroyApp(true);
                        notifyDestroyed();
                    } catch (Exception e) {
                    }

                } else {
                    // Any command other than quit, such as OK, cancels the exit and returns to the
                    // menu.
                    showMainList();
                }
            }
        } else if (src == loginForm) {
            if (cmd == saveCommand) {
                // clear fields that contain only whitespace
                if (usernameField.getString().trim().length() <= 0) {
                    usernameField.setString("");
                }
                if (passwordField.getString().trim().length() <= 0) {
                    passwordField.setString("");
                }

                // apply changes
                account.userEmail = usernameField.getString();
                account.password = passwordField.getString();
                // An exception from saving or lookup shows an error whose OK returns to the login
                // form (src), with the typed values still in place.
                try {
                    // save to storage
                    account.save();

                    // update session
                    session.sessionId = account.userEmail;
                    // RequestTask builds its requests from session.sessionId, so the new email
                    // takes effect for the next request.
                    session.password = account.password;

                    // proceed
                    Vector mails = account.findMailsByAddress(account.userEmail);
                    // With a matching mail entry, the screen saved by showLogin comes back; with
                    // none, account setup is required first.
                    if (mails != null && mails.size() >= 1) {
                        // return to the previous screen
                        Display.getDisplay(this).setCurrent(previousScreen);
                    } else {

                        // show account screen if no account exists
                        AccountEditForm.show(Strings.accountEditTitle,
                                account.userEmail, this, mainList, false, 0,
                                "", "", "", "", "", "");
                    }
                } catch (Exception e) {

                    // error occurred
                    alertHandler.show(Strings.errorTitle,
                            Strings.loginErrorPrefix + "\n" + e.toString(),
                            AlertType.ERROR, this, src);
                }
            } else {
                // return to previous screen
                Display.getDisplay(this).setCurrent(previousScreen);
            }
        }

        // The confirmation uses this MIDlet as listener, so its quit and OK commands come back
        // through the messageForm branch above.
        if (cmd == exitCommand) {
            if (src == mainList) {
                showMessage(Strings.exitLabel, Strings.exitQuestion
                        + " ?", this);
            }
        }
    }

    /**
     * Requires startApp to have created the worker; the stop flag is set before the notify so that
     * a woken thread sees it.
     */
    public void destroyApp(boolean unconditional) {
        // signal the worker thread to stop
        HttpWorker worker = MainMIDlet.connection;
        worker.stopped = true;
        // notify must be called while holding the worker's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (worker) {
            worker.notify();
        }
    }

    public final void itemStateChanged(Item item) {
    }

    /**
     * Reuses one form for every message: its commands are created once, while the title, text and
     * listener are replaced on each call.
     */
    public final void showMessage(String title, String message,
            CommandListener returnForm) {
        if (messageForm == null) {
            messageForm = new Form("");
            quitCommand = new Command(Strings.quitLabel, Command.OK, 1);
            okCommand = new Command(Strings.okLabel, Command.BACK, 2);
            messageForm.addCommand(quitCommand);
            messageForm.addCommand(okCommand);
            MainMIDlet.collectGarbage();

        }

        // Every call deletes index 0 before appending one string, so the form never holds more
        // than one item.
        if (messageForm.size() >= 1) {
            messageForm.delete(0); // delete only
            // item
        }
        messageForm.setTitle(title);

        messageForm.append(message);
        messageForm.setCommandListener(returnForm);
        Display.getDisplay(MainMIDlet.this).setCurrent(messageForm);
    }

    /**
     * Reloads settings from storage on every call, so unsaved edits from an earlier cancelled
     * visit are discarded.
     */
    private final void showLogin() {
        // load account settings
        account.load();

        // save current screen
        previousScreen = Display.getDisplay(this).getCurrent();
        // getCurrent can return null before any screen has been shown, for example during
        // startApp.
        if (previousScreen == null) {
            previousScreen = mainList;
        }

        String strUserEmail = account.userEmail;
        String strPassword = account.password;

        // Null values are replaced with empty strings before they are written into the text
        // fields.
        if (strUserEmail == null || strUserEmail.length() <= 0) {
            strUserEmail = "";
        }
        if (strPassword == null || strPassword.length() <= 0) {
            strPassword = "";
        }

        try {
            usernameField.setString(strUserEmail);
            passwordField.setString(strPassword);
        } catch (Exception e) {
        }

        // display login dialog
        Display.getDisplay(this).setCurrent(loginForm);
    }

    /**
     * Returns true when either the email or the password is null or empty; whitespace is not
     * trimmed here.
     */
    private static boolean needsCredentials() {
        if (account.userEmail == null || account.userEmail.length() <= 0) {
            return true;
        }

        if (account.password == null || account.password.length() <= 0) {
            return true;
        }

        return false;
    }

    /**
     * Static and synchronized, so concurrent callers run one at a time; the 100 ms sleep gives the
     * collector time to run, and an interrupt only cuts the pause short.
     */
    public static synchronized void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    public final void showMainList() {
        Display.getDisplay(this).setCurrent(this.mainList);
    }

    /**
     * Nothing is released on pause; all screens and the worker stay alive.
     */
    public void pauseApp() {
    }

}
