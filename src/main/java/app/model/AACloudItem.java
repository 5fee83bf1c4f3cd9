/*
 * Adds no members to Intent; the lint check for a Parcelable CREATOR is suppressed.
 */
package app.model;

import android.annotation.SuppressLint;
import android.content.Intent;

@SuppressLint(value = "ParcelCreator")
public class AACloudItem extends Intent {
}
