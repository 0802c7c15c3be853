/*
 * Declares a dialog fragment with no members of its own, so it behaves exactly as a plain
 * DialogFragment.
 */
package me.banter.android.fragments;

import android.app.DialogFragment;

public class TOSPrivacyFragment extends DialogFragment {
}
