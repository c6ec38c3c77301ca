/*
 * Shows one services category row built with data binding from a remote ServiceCategory. create
 * inflates the section layout, and bind colours the row by the vip flag, sets the title and
 * rebuilds the classic and tiny containers, putting the first three services in the classic one.
 * Each cell receives its service and the Westfield flag, an icon glyph from an icon font, and a
 * click that posts a navigation event with the service id on the default EventBus. The title and
 * every service name pass through adjustTextSizeBasedOnTextLines, which after layout may drop a
 * short last line and sets an auto-size range.
 */
package com.pritalia.ui.common.viewholder

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.gridlayout.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView

import com.pritalia.R
import com.pritalia.databinding.CellClassicServiceBinding
import com.pritalia.databinding.CellTinyServiceBinding
import com.pritalia.databinding.SectionServicesCategoryBinding
import com.pritalia.datas.Centre
import com.pritalia.event.NavEvent
import com.pritalia.ui.utils.StringUtils
import com.prinedor.proxyclient.ProxyClient
import com.prinedor.proxyclient.model.remote.ServiceCategory

import org.greenrobot.eventbus.EventBus

class ServiceCategoryViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Services at an index below this become classic cells; the rest go to the grid.
     */
    private val NUMBER_OF_CLASSIC_OFFERS = 3

    /**
     * serviceCategory must be non-null. Only vip categories get a custom background and title
     * colour: light with black text on Westfield, the centre colour with white text otherwise;
     * others get no background and a black title.
     */
    fun bind(serviceCategory: ServiceCategory?) {
        if (serviceCategory!!.vip) {
            if (ProxyClient.getAppConfiguration()?.details?.isWestfield!!) {
                view.setBackgroundColor(itemView.context.resources.getColor(R.color.squirrel_light))
                itemView.findViewById<TextView>(R.id.services_category_title).setTextColor(
                    itemView.context.resources.getColor(
                        R.color.BLACK
                    )
                )
            } else {
                view.setBackgroundColor(
                    Centre.getInstance().getCenterColor(itemView.context)
                )
                itemView.findViewById<TextView>(R.id.services_category_title).setTextColor(
                    itemView.context.resources.getColor(
                        R.color.WHITE
                    )
                )
            }

        } else {
            // A recycled holder drops the vip colours: no background and a black title.
            view.background = null
            itemView.findViewById<TextView>(R.id.services_category_title).setTextColor(
                itemView.context.resources.getColor(R.color.BLACK)
            )
        }
        // An empty name falls back to genericName.
        itemView.findViewById<TextView>(R.id.services_category_title).setText(
            if (serviceCategory.name.isEmpty()) serviceCategory.genericName else serviceCategory.name
        )
        val textView: TextView = itemView.findViewById<TextView>(R.id.services_category_title)
        // A recycled title may have been cut to fewer lines: all lines count again before the check.
        textView.maxLines = Integer.MAX_VALUE
        adjustTextSizeBasedOnTextLines(textView)

        // Both containers are emptied so that a recycled holder does not keep cells from its
        // previous category.
        itemView.findViewById<LinearLayout>(R.id.classic_services_container).removeAllViews()
        itemView.findViewById<GridLayout>(R.id.tiny_services_container).removeAllViews()
        // With five services, index 0 to 2 give classic cells and index 3 and 4 give tiny cells.
        serviceCategory.nestedServices.forEachIndexed { index, service ->
            lateinit var serviceChipView: View
            // binding is the value of this if: each branch inflates a cell without attaching it,
            // adds the root to its container itself and returns the binder, so the click listener
            // below is set on the right root.
            val binding = if (index < NUMBER_OF_CLASSIC_OFFERS) {
                val binder = CellClassicServiceBinding.inflate(
                    LayoutInflater.from(itemView.context),
                    itemView.findViewById(
                        R.id.classic_services_container
                    ), false
                )
                binder.service = service
                binder.isWestfield = ProxyClient.getAppConfiguration()?.details?.isWestfield
                // Only classic cells are told whether the category is vip.
                binder.isVIPcategory = serviceCategory.vip
                binder.serviceName.text = service.title
                adjustTextSizeBasedOnTextLines(binder.serviceName)
                serviceChipView = binder.root

                // The service icon is a glyph of an icon font, given as a hexadecimal code point
                if (StringUtils.isNotEmpty(service.visualUnicodeOn)) {
                    try {
                        // The comparison with true means a missing configuration selects the
                        // non-Westfield font.
                        val typeface: Typeface? = if (ProxyClient.getAppConfiguration()?.details?.isWestfield == true)
                            ResourcesCompat.getFont(itemView.context, R.font.icon_services_westfield)
                        else
                            ResourcesCompat.getFont(itemView.context, R.font.icon_services_no_westfield)
                        serviceChipView.findViewById<TextView>(R.id.textview_icon_service).typeface = typeface
                        // The text is read as hexadecimal, so "e900" gives 59648, and toChar turns
                        // that into a single UTF-16 character for the icon font to draw.
                        val codePoint = Integer.parseInt(service.visualUnicodeOn, 16)
                        serviceChipView.findViewById<TextView>(R.id.textview_icon_service).text =
                            codePoint.toChar().toString()
                        // isUnicode is set only after the glyph is in place; a non-hex string
                        // throws in parseInt, and the catch only logs, so isUnicode stays unset.
                        binder.isUnicode = true
                    } catch (e: Exception) {
                        Log.d("ERROR UNICODE", e.toString())
                    }
                }

                itemView.findViewById<LinearLayout>(R.id.classic_services_container)
                    .addView(serviceChipView)
                binder
            } else {
                val binder = CellTinyServiceBinding.inflate(
                    LayoutInflater.from(itemView.context),
                    itemView.findViewById(R.id.tiny_services_container), false
                )
                binder.service = service
                binder.isWestfield = ProxyClient.getAppConfiguration()?.details?.isWestfield
                serviceChipView = binder.root
                binder.serviceName.text = service.title
                adjustTextSizeBasedOnTextLines(binder.serviceName)

                // The service icon is a glyph of an icon font, given as a hexadecimal code point
                if (StringUtils.isNotEmpty(service.visualUnicodeOn)) {
                    try {
                        val typeface: Typeface? = if (ProxyClient.getAppConfiguration()?.details?.isWestfield == true)
                            ResourcesCompat.getFont(itemView.context, R.font.icon_services_westfield)
                        else
                            ResourcesCompat.getFont(itemView.context, R.font.icon_services_no_westfield)
                        serviceChipView.findViewById<TextView>(R.id.textview_icon_service).typeface = typeface
                        // This is the same glyph handling as in the classic branch, applied to a
                        // tiny cell.
                        val codePoint = Integer.parseInt(service.visualUnicodeOn, 16)
                        serviceChipView.findViewById<TextView>(R.id.textview_icon_service).text =
                            codePoint.toChar().toString()
                        binder.isUnicode = true
                    } catch (e: Exception) {
                        Log.d("ERROR UNICODE", e.toString())
                    }
                }

                itemView.findViewById<GridLayout>(R.id.tiny_services_container)
                    .addView(serviceChipView)
                binder
            }

            // The click only posts a GoServiceDetailsEvent whose bundle carries the service id
            // under the key "id"; the subscriber on the default bus does the navigation.
            binding.root.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("id", service.id)
                EventBus.getDefault()
                    .post(NavEvent.GoServiceDetailsEvent(bundle))
            }
        }
    }


    /**
     * Limits awkward wrapping once the text is laid out, and leaves single-line text untouched. If
     * the last line is at most a third as wide as the first (for example 90 px against 300 px),
     * that line is dropped and the size may shrink from 14 sp down to 10 sp; otherwise all lines
     * are kept with a range of 13 to 14 sp.
     */
    private fun adjustTextSizeBasedOnTextLines(textView: TextView) {
        // The check is posted because lineCount and layout hold real values only after the view
        // has been measured and laid out.
        textView.post {
            if (textView.lineCount >= 2) {
                val lastLineWidth = textView.layout.getLineWidth(textView.lineCount - 1) // Get the width of the last line
                val firstLineWidth = textView.layout.getLineWidth(0) // Get the width of the first line

                if (lastLineWidth <= firstLineWidth / 3) {
                    textView.maxLines = textView.lineCount - 1
                    // The arguments are the minimum size, the maximum size and a step of 1, all in
                    // sp.
                    textView.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, TypedValue.COMPLEX_UNIT_SP)

                } else {
                    textView.maxLines = textView.lineCount
                    textView.setAutoSizeTextTypeUniformWithConfiguration(13, 14, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            }
        }
    }

    companion object {
        /**
         * The section is inflated against parent for its layout params but not attached, because
         * RecyclerView attaches item views itself.
         */
        fun create(parent: ViewGroup): ServiceCategoryViewHolder {
            val binding = SectionServicesCategoryBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ServiceCategoryViewHolder(binding.root)
        }
    }
}
