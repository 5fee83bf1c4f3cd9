/*
 * An Intent subclass with no members of its own, so it acts as Intent.
 */
package app.model4;

import android.content.Intent;

public class PlainIntentL extends Intent {}
