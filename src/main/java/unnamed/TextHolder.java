/*
 * Holds one replaceable string; the constructor stores its argument as given, null included.
 */
package unnamed;

public final class TextHolder {
  public String text = "";

  public TextHolder(String initial) {
    text = initial;
  }
}
