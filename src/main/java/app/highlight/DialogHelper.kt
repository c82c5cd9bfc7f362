package app.highlight

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import dralara.instastorysave.ig.R

object DialogHelper {
    /**
     * Holds tags in the order they were shown. The same tag can appear more than once, and
     * removeTag drops only its first match.
     */
    private val tagStack = ArrayList<String>()
    object LoadingDismissListener : DialogInterface.OnDismissListener {
        // A single shared listener, so any loading dialog that closes takes one loading tag off
        // the stack.
        override fun onDismiss(dialog: DialogInterface?) {
            removeTag("TAG_LOADING_DIALOG")
        }
    }

    private fun addTag(newTag: String) {
        Log.i("debugaes", tagStack.toString())
        tagStack.add(newTag)
        Log.i("debugaes", "$newTag has been added")
        Log.i("debugaes", tagStack.toString())
    }

    /**
     * last() throws on an empty list, so callers should check isTagStackEmpty first.
     */
    val lastTag get() = tagStack.last()

    private fun removeTag(tagRemove: String) {
        Log.i("debugaes", tagStack.toString())
        tagStack.remove(tagRemove)
        Log.i("debugaes", "$tagRemove has been removed")
        Log.i("debugaes", tagStack.toString())
    }

    /**
     * Find a dialog with tag
     * @param activity Activity whose FragmentManager is searched
     * @param tag Tag of dialog
     * @return the DialogFragment with this tag, otherwise null
     */
    fun findDialog(activity: FragmentActivity, tag: String): DialogFragment? {
        val frag = activity.supportFragmentManager.findFragmentByTag(tag)
        if (frag != null && frag is DialogFragment) {
            return frag
        }
        return null
    }

    /**
     * Remove a dialog with tag
     * @param activity Activity whose FragmentManager holds the dialog
     * @param tag Tag of dialog
     * @param callback Called after removing dialog
     * @return true if remove successfully, otherwise false
     */
    fun removeDialog(activity: FragmentActivity, tag: String, callback: (() -> Unit)? = null): Boolean {
        try {
            // commit() only schedules the transaction. The tag is removed and the callback runs
            // before the fragment is actually gone. If nothing has this tag, the result is false
            // and the stack is left as it is.
            activity.supportFragmentManager.findFragmentByTag(tag)?.let {
                activity.supportFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    remove(it)
                    commit()
                }
                removeTag(tag)
                callback?.invoke()
                return true
            }
        } catch (e: Exception) {

        }
        return false
    }

    /**
     * Hide a dialog with tag
     * @param activity Activity whose FragmentManager holds the dialog
     * @param tag Tag of dialog
     * @param callback Called after hiding dialog
     * @return true if a dialog is hidden, otherwise false
     */
    fun hideDialog(activity: FragmentActivity, tag: String, callback: (() -> Unit)?): Boolean {
        try {
            // hide keeps the fragment in the manager, so a later showDialog for the same class
            // shows it again instead of adding a new one.
            activity.supportFragmentManager.findFragmentByTag(tag)?.let {
                activity.supportFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    hide(it)
                    commit()
                }
                removeTag(tag)
                callback?.invoke()
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Show a dialog
     * @param activity Activity whose FragmentManager shows the dialog
     * @param dialogFragment Fragment to show
     * @param callback Called after showing dialog
     * @return true if a dialog is added, otherwise false
     */
    fun showDialog(activity: FragmentActivity, dialogFragment: DialogFragment, callback: (() -> Unit)? = null): Boolean {
        try {
            // The class name is the tag, so each dialog class has at most one instance. If one
            // already exists, it is shown again and the passed dialogFragment is ignored.
            val tag = dialogFragment.javaClass.simpleName
            val frag = activity.supportFragmentManager.findFragmentByTag(tag)
            if (frag == null) {
                activity.supportFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    add(android.R.id.content, dialogFragment, tag)
                    commit()
                }
            } else {
                activity.supportFragmentManager.beginTransaction().run {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    show(frag)
                    commit()
                }
            }

            // The tag is added on both paths, so re-showing an existing dialog adds a second copy
            // of it.
            callback?.invoke()
            // save tag to stack
            addTag(tag)

            return true
        } catch (e: Exception) {

        }
        return false
    }

    fun isTagStackEmpty(): Boolean {
        return tagStack.isEmpty()
    }

    /**
     * Show a material progress indicator dialog
     * @param context
     * @return AlertDialog
     */
    fun showLoadingDialog(context: Context?): AlertDialog {
        // context must not be null, or the cast to LayoutInflater fails.
        val layoutInflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_loading, null)

        val builder = AlertDialog.Builder(context).apply {
            // Back press and outside taps cannot close it, so the caller has to call dismiss.
            setCancelable(false)
            setView(view)
        }

        return builder.create().apply {
            show()
            addTag("TAG_LOADING_DIALOG")
            setOnDismissListener(LoadingDismissListener)
        }
    }
}
