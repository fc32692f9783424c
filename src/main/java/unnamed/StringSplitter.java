package unnamed;

import java.util.Vector;

/**
 * Text helpers for CLDC, which has no String.split.
 */
public final class StringSplitter {

    /**
     * Every field is kept in place, empty ones included: "a,,b," gives "a", "", "b", "". Null
     * gives no field.
     */
    public static String[] split(String text, int separator) {
        if (text == null) {
            return new String[0];
        }
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            fields.addElement(text.substring(start, end));
            start = end + 1;
        }
        fields.addElement(text.substring(start));
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * True for null, empty or only spaces.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * One address, or several joined by ';', each as name@host.domain with no spaces.
     */
    public static boolean isValidEmail(String text) {
        if (isBlank(text)) {
            return false;
        }
        String[] addresses = split(text, ';');
        for (int i = 0; i < addresses.length; i++) {
            String address = addresses[i].trim();
            int at = address.indexOf('@');
            if (at < 1 || at != address.lastIndexOf('@') || address.indexOf(' ') >= 0
                    || address.indexOf(',') >= 0) {
                return false;
            }
            int dot = address.lastIndexOf('.');
            if (dot < at + 2 || dot == address.length() - 1) {
                return false;
            }
        }
        return true;
    }
}
