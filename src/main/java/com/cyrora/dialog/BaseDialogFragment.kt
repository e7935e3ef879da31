package com.cyrora.dialog

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialogs.
 */
abstract class BaseDialogFragment : DialogFragment()
