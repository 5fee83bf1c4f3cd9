/*
 * An Intent subtype that declares no members and adds nothing to Intent.
 */
package app.model;

import android.content.Intent;

public class FrontIndexIntent extends Intent {
}
