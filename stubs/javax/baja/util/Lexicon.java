// Stand-in for the host's javax.baja API: the texts of a module, read from its lexicon.properties.
package javax.baja.util;

import java.io.InputStream;
import java.util.Properties;

public final class Lexicon
{
  public static Lexicon make(Class<?> cls)
  {
    Lexicon lex = new Lexicon();
    try (InputStream in = cls.getClassLoader().getResourceAsStream("lexicon.properties"))
    {
      if (in != null)
        lex.texts.load(in);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read lexicon.properties", e);
    }
    return lex;
  }

  /** The text for the key, or the key itself when the lexicon has none. */
  public String getText(String key) { return texts.getProperty(key, key); }

  private final Properties texts = new Properties();
}
