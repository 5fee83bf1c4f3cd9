/*
 * TextProvider whose three methods return null for any input.
 */
package cache;

public class EmptyTextProvider implements TextProvider {

  @Override
  public String getDisplayText(CharSequence key) {
    return null;
  }

  @Override
  public String getText(CharSequence key) {
    return null;
  }

  @Override
  public String[] splitText(String text) {
    return null;
  }
}
