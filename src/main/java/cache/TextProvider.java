/*
 * Looks up text by a CharSequence and splits strings into arrays.
 */
package cache;

public interface TextProvider extends BaseFragment {
  String getDisplayText(CharSequence text);

  String getText(CharSequence text);

  String[] splitText(String text);
}
