/*
 * RecyclerView adapter that shows each Item's VALUE, rendered as HTML, in a country_code_list_item
 * row. Every bind attaches a CountryClickListener that gets this adapter, the row position and its
 * holder. Selection state is kept in public mutable fields: listener, selectedIndex (starting at
 * 0) and lastHolder. SelectionNotifier redraws one row by index through notifyItemChanged.
 */
package nortetor.app.view.login

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import nortetor.app.LayoutRes
import nortetor.app.databinding.RadioCountryBaseBinding
import nortetor.app.model.entity.Item

class CountryCodeAdapter(context: LoginActivity, countries: ArrayList<Item>) : RecyclerView.Adapter<CountryCodeAdapter.CountryCodeViewHolder>() {

    inner class CountryCodeViewHolder(val binding: RadioCountryBaseBinding) : RecyclerView.ViewHolder(binding.root)

    val context: Context = context
    val countries: ArrayList<Item> = countries
    var listener: CountrySelectionListener? = null
    var selectedIndex = 0
    var lastHolder: CountryCodeViewHolder? = null
    val selectionNotifier = SelectionNotifier()

    /** Redraws the row whose selection changed. */
    inner class SelectionNotifier {
        fun setCurrentItem(index: Int) {
            notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int {
        return countries.size
    }

    override fun onBindViewHolder(holder: CountryCodeViewHolder, position: Int) {
        val binding: RadioCountryBaseBinding = holder.binding
        val txtName = binding.countryName
        val countryCodesList: ArrayList<Item> = countries
        // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices fall back to the single-argument
        // Html.fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtName.setText(
                Html.fromHtml(
                    countryCodesList[position].VALUE,
                    Html.FROM_HTML_MODE_COMPACT
                )
            )
        } else txtName.setText(Html.fromHtml(countryCodesList[position].VALUE))

        // The click listener is replaced on every bind. A recycled holder therefore carries its
        // current position, not the position it was first bound with.
        binding.root.setOnClickListener(
            CountryClickListener(this, position, holder)
        )

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryCodeViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row view itself. The !! turns a null
        // inflate result into a NullPointerException.
        val binding: RadioCountryBaseBinding = DataBindingUtil.inflate<RadioCountryBaseBinding>(
            layoutInflater,
            LayoutRes.country_code_list_item, parent, false
        )!!
        return CountryCodeViewHolder(binding)
    }


    /**
     * Callback for a chosen country: its label and its dial code.
     */
    interface CountrySelectionListener {
        fun onCountrySelected(label: String, dialCode: Int)
    }

}
