/*
 * Edits a MailRecord's value and content in two text fields and saves it, and show keeps only one
 * such form alive. On Save the name must not be blank; both texts are trimmed into the record. The
 * record is then saved through AccountStore.save and committed on the given store, and the
 * session's accounts are reloaded before the return screen comes back. Any failure shows a Save
 * Err alert and keeps the form open.
 */
package unnamed;

import ellarel.MainMIDlet;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RecordEditForm extends Form implements CommandListener {
  private MailRecord record;
  private Command cancelCommand;
  private Command saveCommand;
  private static RecordEditForm instance = null;

  private AccountStore store = null;
  private MainMIDlet midlet;
  private Displayable returnScreen;

  private TextField nameField = null;
  private TextField valueField = null;

  private RecordEditForm(String title, MailRecord record, MainMIDlet m, Displayable r, AccountStore s) {
    super(title);
    this.midlet = m;
    this.returnScreen = r;
    this.record = record;
    this.store = s;


    this.saveCommand = new Command(Strings.saveLabel, Command.OK, 1);
    this.cancelCommand = new Command(Strings.backLabel, Command.BACK, 5);
    this.addCommand(this.saveCommand);
    this.addCommand(this.cancelCommand);
    this.setCommandListener(this);


    // Fields start filled only for a mode-1 record; any other mode starts blank, so saving
    // replaces its value and content. Text over 100 characters makes TextField throw
    // IllegalArgumentException.
    this.nameField = new TextField(Strings.nameLabel, record.mode == 1 ? record.value : "", 100, TextField.ANY);
    this.valueField = new TextField(Strings.valueLabel, record.mode == 1 ? record.content : "", 100, TextField.ANY);

    append(this.nameField);
    append(this.valueField);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == this.cancelCommand) {
      Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
    }

    if (c == this.saveCommand) {
      boolean valid = false;

      while (true) {
        // The alert is shown when StringSplitter.isBlank returns true for the name. The value
        // field is not checked.
        if(StringSplitter.isBlank(this.nameField.getString())) {
          MainMIDlet.alertHandler.show(Strings.alertTitle, Strings.invalidNameMessage, AlertType.INFO, this.midlet, this);
          break;
        }
        valid = true;
        break;
      }


      while (true) {
        if (valid == false) {
          break;
        }

        try {

          // The record is changed before saving, so a failed save still leaves the new texts in
          // the in-memory record.
          this.record.value = this.nameField.getString().trim();
          this.record.content = this.valueField.getString().trim();

          try {
            AccountStore.save(this.record);
          } catch (Exception exc) {
            throw new Exception(exc.toString());
          }

          // Exceptions from commit are not wrapped and go straight to the alert below.
          this.store.commit();

          try {
            MainMIDlet.session.reloadAccounts();
          } catch (Exception exc) {
            throw new Exception(exc.toString());
          }

          Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
          break;

        }
        catch (Exception e) {
          MainMIDlet.alertHandler.show(Strings.alertTitle, "Save Err:" + e.toString(),
          AlertType.INFO, MainMIDlet.instance,
          this
          );
          break;
        }
      }

    }
  }

  public static void show(String title, MailRecord record, MainMIDlet m, Displayable r, AccountStore s) {
    // Keeps one form at a time, freeing the previous one before building the next.
    if (RecordEditForm.instance != null) {
      RecordEditForm.instance = null;
      MainMIDlet.collectGarbage();
    }
    RecordEditForm.instance = new RecordEditForm(title, record, m, r, s);
    Display.getDisplay(m).setCurrent(RecordEditForm.instance);
  }

}
