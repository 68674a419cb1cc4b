/*
 * Handles a tap on one country row: it restores the previously highlighted row to its plain look,
 * reports the tapped country's VALUE and CCODE to the adapter's listener, then highlights the
 * tapped row and stores its holder in adapter.lastHolder so the next tap can undo it.
 */
package nortetor.app.view.login

import android.view.View

import nortetor.app.R

internal class CountryClickListener(
    private val adapter: CountryCodeAdapter,
    private val position: Int,
    private val holder: CountryCodeAdapter.CountryCodeViewHolder,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val checkedItem: CountryCodeAdapter.CountryCodeViewHolder? = adapter.lastHolder
        val context = adapter.context
        if (checkedItem != null) {
            checkedItem.binding.rootLayout.background = context.getDrawable(R.drawable.grey_rectangle)
            checkedItem.binding.radioButton.setImageResource(R.drawable.ic_unselect_circle)
            // selectedIndex takes the earlier row's position, and that same index is passed to
            // selectionNotifier.
            adapter.selectedIndex = checkedItem.absoluteAdapterPosition
            checkedItem.binding.countryName.setTextColor(context.resources.getColor(R.color.black))
            adapter.selectionNotifier.setCurrentItem(adapter.selectedIndex)
        }
        // listener must be set before any tap, since the !! throws otherwise.
        adapter.listener!!.onCountrySelected(adapter.countries[position]
            .VALUE, adapter.countries[position]
            .CCODE)
        holder.binding.rootLayout.background = context.getDrawable(R.drawable.theme_bg)
        adapter.lastHolder = holder
        val binding = holder.binding
        binding
            .radioButton
            .setImageResource(R.drawable.ic_radio_on)
        binding
            .countryName
            .setTextColor(context
                .resources
                .getColor(R.color.white))
    }

}
