/*
 * Intent subtype with no added members; it differs from Intent only by type.
 */
package app.data;

import android.content.Intent;

public class TeletextIntent extends Intent {
}
