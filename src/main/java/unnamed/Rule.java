package unnamed;

/**
 * Plain data holder. By default pattern is "*", defaultValue "0", inactive and not negated.
 */
public final class Rule {
  public String description = null;
  public String pattern = "*";
  public String defaultValue = "0";

  public boolean negated = false;
  public boolean active = false;
  public Object value = null;
}
