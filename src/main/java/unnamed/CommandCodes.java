/*
 * Maps protocol command names to integer codes and back, and holds the control characters used to
 * split server messages. A static Hashtable filled once in the static initializer answers
 * name-to-code lookups, while codeToCommand answers the reverse with a switch, so the two must
 * list the same pairs for a name to round-trip. Instances carry a code, an argument Vector and a
 * payload string for one command. MailListScreen splits a reply with the delimiters, passes the
 * first token to commandToCode and switches on the number it gets back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class CommandCodes {

    /**
     * Name-to-code table, filled only by the static initializer and read only by commandToCode, so
     * lookups match the exact, case-sensitive names put there.
     */
    private static Hashtable commandCodes = new Hashtable();
    public Vector arguments;

    public String payload = null;

    /**
     * Control characters that split a server message. sectionDelimiter separates sections,
     * fieldDelimiter separates lines within a section, and paramDelimiter separates a command from its
     * arguments on a line.
     */
    public static int sectionDelimiter = (char) 25;
    public static int fieldDelimiter = (char) 21;
    public static int paramDelimiter = (char) 24;
    /**
     * Numeric command code, zero until set; no name is given code zero, so codeToCommand(0)
     * returns NOT_A_COMMAND.
     */
    public int code = 0;

    /**
     * Starts with an empty payload string and an empty argument list rather than the null the
     * payload field is declared with.
     */
    public CommandCodes() {
        this.payload = "";
        this.arguments = new Vector();
    }

    /**
     * Surrounding whitespace is trimmed before lookup, so " QATTOK " gives 84. For a missing name
     * the inner throw is caught and replaced, so the caller sees the message "<name> is not a
     * valid command." rather than the inner text.
     */
    public static final int commandToCode(String commandName) throws Exception {
        commandName = commandName.trim();
        try {
            if (commandCodes.containsKey(commandName)) {
                return ((Integer) commandCodes.get(commandName)).intValue();
            }
            else {
                throw new Exception("getCMDNo Error!");
            }
        }
        catch (Exception e) {
            throw new Exception(commandName + " is not a valid command.");
        }
    }

    /**
     * Reverse of commandToCode, written as a switch rather than a table lookup; codes with no
     * case, such as 9, 10 and 52 to 79, fall to the default. Adding a command means adding the
     * same number both here and in the static initializer.
     */
    public static final String codeToCommand(int codeNo) {
        switch (codeNo) {
            case 1:
                return "LOGIN";
            case 2:
                return "LOGINOK";
            case 3:
                return "LOGINFAIL";
            case 4:
                return "LOGOUT";
            case 5:
                return "LOGOUTOK";
            case 6:
                return "LOGOUTFAIL";
            case 7:
                return "EXPIRED";
            case 8:
                return "PUBERR";
            case 11:
                return "OS";
            case 12:
                return "OSERR";
            case 13:
                return "OSOK";
            case 14:
                return "OF";
            case 15:
                return "OFERR";
            case 16:
                return "OFOK";
            case 17:
                return "OM";
            case 18:
                return "OMERR";
            case 19:
                return "OMOK";
            case 20:
                return "MR";
            case 21:
                return "MRERR";
            case 22:
                return "MROK";
            case 23:
                return "MD";
            case 24:
                return "MDERR";
            case 25:
                return "MDOK";
            case 26:
                return "MP";
            case 27:
                return "MPERR";
            case 28:
                return "MPOK";
            case 29:
                return "QEP";
            case 30:
                return "QEPERR";
            case 31:
                return "QEPOK";
            case 32:
                return "QMP";
            case 33:
                return "QMPERR";
            case 34:
                return "QMPOK";
            case 35:
                return "POOLQEP";
            case 36:
                return "POOLQEPERR";
            case 37:
                return "POOLQEPOK";
            case 38:
                return "POOLQMP";
            case 39:
                return "POOLQMPERR";
            case 40:
                return "POOLQMPOK";
            case 41:
                return "HAS_LOGIN";
            case 42:
                return "POOLE";
            case 43:
                return "POOLEERR";
            case 44:
                return "POOLEOK";
            case 45:
                return "Q_NEW";
            case 46:
                return "Q_NEWERR";
            case 47:
                return "Q_NEWOK";
            case 48:
                return "P_NEW";
            case 49:
                return "P_NEWERR";
            case 50:
                return "P_NEWOK";
            case 51:
                return "NEWM";
            case 80:
                return "WW";
            case 81:
                return "PWW";
            case 82:
                return "EWW";
            case 83:
                return "QATT";
            case 84:
                return "QATTOK";
            case 85:
                return "QATTERR";
            case 86:
                return "QATTNW";
            case 87:
                return "P_QATT";
            case 88:
                return "P_QATTERR";
            case 89:
                return "OAP";
            case 90:
                return "OAPOK";
            case 91:
                return "OAPERR";
            case 92:
                return "UF";
            case 93:
                return "UFD";
            case 94:
                return "CUF";
            case 95:
                return "UFERR";
            default:
                // Returned instead of throwing, so unlike commandToCode this lookup cannot fail;
                // callers must test for this marker themselves.
                return "NOT_A_COMMAND";
        }
    }

    static {
        //command list.
        commandCodes.put("LOGIN", new Integer(1));
        commandCodes.put("LOGINOK", new Integer(2));
        commandCodes.put("LOGINFAIL", new Integer(3));
        commandCodes.put("LOGOUT", new Integer(4));
        commandCodes.put("LOGOUTOK", new Integer(5));
        commandCodes.put("LOGOUTFAIL", new Integer(6));
        commandCodes.put("EXPIRED", new Integer(7));
        commandCodes.put("PUBERR", new Integer(8));

        // Codes 9 and 10 are skipped. From here through 50, apart from HAS_LOGIN at 41, each
        // operation takes three consecutive codes in the order request, ERR reply, OK reply.
        commandCodes.put("OS", new Integer(11));
        commandCodes.put("OSERR", new Integer(12));
        commandCodes.put("OSOK", new Integer(13));

        commandCodes.put("OF", new Integer(14));
        commandCodes.put("OFERR", new Integer(15));
        commandCodes.put("OFOK", new Integer(16));

        commandCodes.put("OM", new Integer(17));
        commandCodes.put("OMERR", new Integer(18));
        commandCodes.put("OMOK", new Integer(19));

        commandCodes.put("MR", new Integer(20));
        commandCodes.put("MRERR", new Integer(21));
        commandCodes.put("MROK", new Integer(22));

        commandCodes.put("MD", new Integer(23));
        commandCodes.put("MDERR", new Integer(24));
        commandCodes.put("MDOK", new Integer(25));

        commandCodes.put("MP", new Integer(26));
        commandCodes.put("MPERR", new Integer(27));
        commandCodes.put("MPOK", new Integer(28));

        commandCodes.put("QEP", new Integer(29));
        commandCodes.put("QEPERR", new Integer(30));
        commandCodes.put("QEPOK", new Integer(31));

        commandCodes.put("QMP", new Integer(32));
        commandCodes.put("QMPERR", new Integer(33));
        commandCodes.put("QMPOK", new Integer(34));

        commandCodes.put("POOLQEP", new Integer(35));
        commandCodes.put("POOLQEPERR", new Integer(36));
        commandCodes.put("POOLQEPOK", new Integer(37));

        commandCodes.put("POOLQMP", new Integer(38));
        commandCodes.put("POOLQMPERR", new Integer(39));
        commandCodes.put("POOLQMPOK", new Integer(40));

        commandCodes.put("HAS_LOGIN", new Integer(41));

        commandCodes.put("POOLE", new Integer(42));
        commandCodes.put("POOLEERR", new Integer(43));
        commandCodes.put("POOLEOK", new Integer(44));

        commandCodes.put("Q_NEW", new Integer(45));
        commandCodes.put("Q_NEWERR", new Integer(46));
        commandCodes.put("Q_NEWOK", new Integer(47));

        commandCodes.put("P_NEW", new Integer(48));
        commandCodes.put("P_NEWERR", new Integer(49));
        commandCodes.put("P_NEWOK", new Integer(50));

        commandCodes.put("NEWM", new Integer(51));

        // Codes jump from 51 to 80 here; nothing in the gap has a name in either direction.
        commandCodes.put("WW", new Integer(80));

        commandCodes.put("PWW", new Integer(81));
        commandCodes.put("EWW", new Integer(82));

        // From here the reply order differs: the OK reply comes before the ERR reply, as in QATT
        // 83, QATTOK 84, QATTERR 85, and MailListScreen switches on 84 to receive a page of
        // results.
        commandCodes.put("QATT", new Integer(83));
        commandCodes.put("QATTOK", new Integer(84));
        commandCodes.put("QATTERR", new Integer(85));
        commandCodes.put("QATTNW", new Integer(86));

        commandCodes.put("P_QATT", new Integer(87));
        commandCodes.put("P_QATTERR", new Integer(88));

        commandCodes.put("OAP", new Integer(89));
        commandCodes.put("OAPOK", new Integer(90));
        commandCodes.put("OAPERR", new Integer(91));

        // MailPoller sends code 93, UFD, to finish a transfer.
        commandCodes.put("UF", new Integer(92));
        commandCodes.put("UFD", new Integer(93));
        commandCodes.put("CUF", new Integer(94));
        commandCodes.put("UFERR", new Integer(95));
    }
}// class CommandCodes
