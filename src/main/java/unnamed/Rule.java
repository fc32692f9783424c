package unnamed;

/**
 * One entry of an attachment listing: its type, name, size text, whether it opens with QATT,
 * whether it is content, and its value. By default type is "*", sizeText "0", and both flags false.
 */
public final class Rule {
  public String name = null;
  public String type = "*";
  public String sizeText = "0";

  public boolean openable = false;
  public boolean content = false;
  public Object value = null;
}
