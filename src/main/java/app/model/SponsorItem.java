/*
 * Adds nothing to Intent; item data travels as inherited extras only.
 */
package app.model;

import android.content.Intent;

public class SponsorItem extends Intent {
}
