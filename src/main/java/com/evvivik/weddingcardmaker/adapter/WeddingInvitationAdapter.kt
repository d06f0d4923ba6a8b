/*
 * Lists wedding-invitation template previews and, on a tap, stores the choice on the latest
 * Profile row and opens DeciderActivity. The Profile is fetched once in the constructor and shared
 * by every holder. Binding turns each array entry into an integer kept on the holder and shows its
 * asset preview through Picasso. A click uses that integer to build the file name and the screen
 * image URL from string resources. It saves them on the Profile and sends them, with the category
 * name, as intent extras.
 */
package com.evvivik.weddingcardmaker.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.query.Select
import com.evvivik.weddingcardmaker.DeciderActivity
import com.evvivik.weddingcardmaker.Profile
import com.evvivik.weddingcardmaker.R
import com.squareup.picasso.Picasso

class WeddingInvitationAdapter(private var logos: Array<String>, private val context: Context) :
    RecyclerView.Adapter<WeddingInvitationAdapter.TemplateHolder>() {
    /**
     * Replaces the template entries and refreshes all rows; the new array must still cover the
     * five positions that are bound.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun update(templates: Array<String>) {
        this@WeddingInvitationAdapter.logos = templates
        this@WeddingInvitationAdapter.notifyDataSetChanged()
    }

    private val profile: Profile

    init {
        // Uses the highest id to pick the newest Profile and then loads it by that id; an empty
        // Profile table leaves nothing to read id from.
        val id =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Written in onBindViewHolder and read by the click listener, so each tap reports the
         * template now bound to this row.
         */
        var templateNumber = 0
        var logo: ImageView

        init {
            logo = itemView.findViewById(R.id.scrollcategoryimage)
            itemView.setOnClickListener {
                val categoryName = context.getString(R.string.catweddinginvitation)
                val type = context.getString(R.string.filetype)
                val filename = categoryName + templateNumber + type
                profile.filename = categoryName + templateNumber + type
                val assetUrl = context.getString(R.string.screenfile)
                val screen = context.getString(R.string.screen)
                // Joins the screen-file and screen strings, the category folder, then category
                // plus number plus the image-type string.
                val logoUrl =
                    assetUrl + screen + categoryName + "/" + categoryName + templateNumber + context.getString(
                        R.string.imagetype
                    )
                profile.filename = categoryName + templateNumber + type
                profile.templatenumber = templateNumber
                profile.save()
                val intent = Intent(context, DeciderActivity::class.java)
                intent.putExtra("filename", filename)
                intent.putExtra("logourl", logoUrl)
                intent.putExtra("categoryname", categoryName)
                context.startActivity(intent)
                (context as Activity).finish()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
        return TemplateHolder(v)
    }

    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        val logoname = logos[holder.bindingAdapterPosition]
        // Entries must parse as integers: "2" makes templateNumber 2 and loads
        // weddinginvitation2.webp, while any other text throws.
        holder.templateNumber = logoname.toInt()
        val logoUrl =
            "file:///android_asset/screenshots/weddinginvitation/weddinginvitation" + logoname + ".webp"
        Picasso.get().load(logoUrl).into(holder.logo) // Load image using picasso
    }

    override fun getItemCount(): Int {
        // Returns five no matter how many entries logos holds, so positions 0 to 4 are always
        // bound.
        return 5
    } // Templates amount
}
