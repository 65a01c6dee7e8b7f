// Stand-in for the host's javax.baja API: the path of a slot, and the rules for slot names.
package javax.baja.naming;

public final class SlotPath
{
  public SlotPath(String path) { this.path = path; }

  public String toDisplayString() { return path; }

  /** A valid name starts with a letter and holds only letters, digits and '_'. */
  public static boolean isValidName(String name)
  {
    if (name.isEmpty() || !Character.isLetter(name.charAt(0)))
      return false;
    for (int i = 0; i < name.length(); i++)
      if (!valid(name.charAt(i)))
        return false;
    return true;
  }

  /** Makes a valid name by writing each other character as '$' and two hex digits. */
  public static String escape(String name)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (valid(c) && (i > 0 || Character.isLetter(c)))
        sb.append(c);
      else
        sb.append('$').append(String.format("%02x", (int)c & 0xff));
    }
    return sb.toString();
  }

  private static boolean valid(char c) { return c < 128 && (Character.isLetterOrDigit(c) || c == '_'); }

  private final String path;
}
