/*
 * Shows a full-width dialog with a title, a description, one text field and OK and cancel buttons,
 * all configured through the public properties, which must be set before the view is created.
 * onCreateView copies those properties into the inflated layout, fills in default button labels
 * from string resources, and wires each button to run its callback and then dismiss. onResume
 * widens the window once it exists.
 */
package se.av.buller

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import timber.log.Timber

class InputFragment : DialogFragment() {

  var okText: String? = null
  var cancelText: String? = null
  var inputHint: String? = null
  var inputValue: String? = null
  var inputType: Int? = null
  var titleText: String? = null
  var descriptionText: String? = null
  /**
   * Receives the field's text when OK is pressed; the default ignores it.
   */
  var okAction = {s: String -> Unit}
  var cancelAction = {Unit}

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Theme 0 lets DialogFragment pick the theme that matches STYLE_NORMAL.
    setStyle(DialogFragment.STYLE_NORMAL, 0)
  }

  override fun onResume() {
    super.onResume()
    // Assumes the dialog and its window exist by onResume; if either is null, this throws.
    val params = dialog!!.window!!.attributes
    params.width = ViewGroup.LayoutParams.MATCH_PARENT
    dialog?.window?.attributes = params
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflates through the activity's inflater; with no activity the view is null, apply is
    // skipped and no layout is shown.
    val view = activity?.layoutInflater?.inflate(R.layout.dialog_input, container, false)
    // Writes the resource defaults back into the properties, so unset labels become OK and cancel.
    okText = okText ?: requireContext().getString(R.string.general_ok)
    cancelText = cancelText ?: requireContext().getString(R.string.general_cancel)
    view?.apply {
      findViewById<TextView>(R.id.title).text = titleText
      findViewById<TextView>(R.id.description).text = descriptionText
      findViewById<Button>(R.id.ok_button).text = okText
      findViewById<Button>(R.id.ok_button).setOnClickListener {
        Timber.d("About to perform ok action: $okAction")
        // Reads the text at click time, so it includes the user's edits rather than only the
        // initial inputValue.
        okAction(findViewById<EditText>(R.id.input).text.toString())
        // Dismisses only after the callback returns, so the callback still runs while the dialog
        // is open.
        dismiss()
      }
      findViewById<Button>(R.id.cancel_button).setOnClickListener {
        Timber.d("About to perform cancel action: $cancelAction")
        cancelAction()
        dismiss()
      }
      findViewById<Button>(R.id.cancel_button).text = cancelText
      findViewById<EditText>(R.id.input).hint = inputHint
      findViewById<EditText>(R.id.input).setText(inputValue)
      // A null inputType falls back to plain text input.
      findViewById<EditText>(R.id.input).inputType = inputType ?: InputType.TYPE_CLASS_TEXT
    }
    return view
  }

}
