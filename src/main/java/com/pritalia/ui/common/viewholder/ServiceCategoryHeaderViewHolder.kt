/*
 * Fills one list row for a category of services. The row's colours depend on whether the category
 * is the loyalty one, and its title comes from the category name. It then rebuilds two containers
 * of service cells: the first three children become classic cells in a linear container, and every
 * later child becomes a tiny cell in a grid. Each cell gets a logo, a VIP badge and a name.
 * ButterKnife fills the view fields in init, so they are ready before bind runs.
 */
package com.pritalia.ui.common.viewholder

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.gridlayout.widget.GridLayout
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.pritalia.datas.Centre
import com.pritalia.datas.bean.Category
import com.pritalia.datas.bean.Service
import com.pritalia.hoefeambruehl.R
import com.pritalia.ui.utils.ImageUtils
import com.pritalia.ui.utils.StringUtils
import com.prinedor.proxyclient.ProxyClient

class ServiceCategoryHeaderViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

    @BindView(R.id.tiny_services_container)
    lateinit var tinyServices: GridLayout

    @BindView(R.id.classic_services_container)
    lateinit var classicServices: LinearLayout

    @BindView(R.id.services_category_title)
    lateinit var title: TextView
    /**
     * Number of leading children drawn as classic cells; the rest go to the grid.
     */
    private val NUMBER_OF_CLASSIC_OFFERS = 3
    fun bind(category: Category) {

        // The loyalty category is recognised only by comparing its name with a string resource, so
        // a null name gives false.
        val isLoyalty = category.name?.let {
            category.name == view.context.getString(R.string.label_top_loyalty_services)
        } ?: run {
            false
        }
        if (isLoyalty) {
            view.setBackgroundColor(Centre.getInstance().getCenterColor(view.context))
            title.setTextColor(view.context.resources.getColor(R.color.WHITE))
            // With a Westfield configuration, the centre colour and white title just set are
            // replaced by a light background and black text.
            if (ProxyClient.getAppConfiguration()?.details?.isWestfield!!){
                view.setBackgroundColor(view.context.resources.getColor(R.color.squirrel_light))
                title.setTextColor(view.context.resources.getColor(R.color.BLACK))
            }
        } else {
            // A recycled holder drops the loyalty colours: no background and a black title.
            view.background = null
            title.setTextColor(view.context.resources.getColor(R.color.BLACK))
        }

        // An empty name falls back to genericName.
        val titleGroup = if (StringUtils.isEmpty(category.name)) category.genericName else category.name
        this.title.text = titleGroup
        // Both containers are emptied first so that cells from the holder's previous category do
        // not pile up.
        this.classicServices.removeAllViews()
        tinyServices.removeAllViews()
        var index = 0
        for (bean in category.children) {
            val service = bean as Service
            var cell: View
            // Index 0, 1 and 2 go to the classic container and index 3 onward to the grid; five
            // children give three classic cells and two tiny ones.
            if (index < NUMBER_OF_CLASSIC_OFFERS) {

                cell = LayoutInflater.from(classicServices.context).inflate(R.layout.cell_classic_service, classicServices, false)
                classicServices.addView(cell)
            } else {
                cell = LayoutInflater.from(tinyServices.context).inflate(R.layout.cell_tiny_service, tinyServices, false)
                tinyServices.addView(cell)
            }
            val serviceLogo = cell.findViewById<ImageView>(R.id.service_logo)
            val vip = cell.findViewById<TextView>(R.id.service_vip)
            val name = cell.findViewById<TextView>(R.id.service_name)
            // The badge takes the centre colour, and a Westfield configuration swaps that for a
            // drawable background.
            vip.setBackgroundColor(Centre.getInstance().getCenterColor(view.context))

            if (ProxyClient.getAppConfiguration()?.details?.isWestfield!!){
                vip.background = view.context.resources.getDrawable(R.drawable.badge_services_item_vip)
            }
            vip.text = view.context.getString(R.string.vip_label)
            // visualOff is preferred, visualOn is used when it is empty, and no image is loaded
            // when both are empty.
            val photoUrl = if (StringUtils.isNotEmpty(service.visualOff)) service.visualOff else service.visualOn
            if (StringUtils.isNotEmpty(photoUrl)) {
                ImageUtils.loadImageIntoView(view.context, serviceLogo, photoUrl)
            }
            // The badge is made visible only for a service flagged isFid in a category other than
            // the loyalty one.
            if (service.isFid && !isLoyalty) vip.visibility = View.VISIBLE
            name.text = service.name

            // In the loyalty row, names are white to stand out on the centre colour, or black on
            // Westfield to match its light background.
            if (isLoyalty) {
                name.setTextColor(view.context.resources.getColor(R.color.WHITE))
                if (ProxyClient.getAppConfiguration()?.details!!.isWestfield){
                name.setTextColor(view.context.resources.getColor(R.color.BLACK))
                }
            }
            index++
        }
    }

    init {
        ButterKnife.bind(this, view)
    }
}
