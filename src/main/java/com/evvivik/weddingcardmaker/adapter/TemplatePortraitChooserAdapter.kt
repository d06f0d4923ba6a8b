/*
 * Shows a RecyclerView of portrait template previews for the most recent Profile row and turns a
 * tap into a template choice. The constructor loads that profile once. onBindViewHolder loads each
 * preview from the app's assets and sets the premium icon. Each holder's click listener either
 * stores the choice in the profile and opens DeciderActivity, or opens
 * TemplatePortraitPremiumActivity. The context given must be an Activity, because each tap
 * finishes it.
 */
package com.evvivik.weddingcardmaker.adapter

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
import com.evvivik.weddingcardmaker.TemplatePortraitPremiumActivity
import com.squareup.picasso.Picasso

class TemplatePortraitChooserAdapter(private var templates: Array<String>, private val context: Context) :
    RecyclerView.Adapter<TemplatePortraitChooserAdapter.TemplateHolder>() {

    /**
     * Shared by all rows and click listeners. A tap rewrites its filename and templatenumber and
     * saves it.
     */
    private val profile: Profile

    init {
        // Loads the row with the highest id and then fetches it again by that id. An empty Profile
        // table makes executeSingle return null, and this line then throws.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile =
            Select().from(Profile::class.java).where("id = ?", id).executeSingle<Profile>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Uses the portrait row layout, which must contain views with the ids template and
        // premiumicon.
        val listItem: View = inflater.inflate(R.layout.portrait_template_item, parent, false)
        return TemplateHolder(listItem)
    }


    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        // Each entry must be a numeric string, as toInt throws otherwise. templateNumber is what
        // the click listener later reads.
        val currentTemplate = templates[holder.bindingAdapterPosition]
        holder.templateNumber = currentTemplate.toInt()
        val filename = profile.filename
        val previewUrl = "file:///android_asset/screenshots/" + filename + "/" + filename+ currentTemplate + ".webp"
        Picasso.get().load(previewUrl).into(holder.template)
        // Profiles marked "kaasu" may use every template; others only the listed ones
        if (profile.nilavaram=="kaasu"){
            holder.premiumicon.visibility=View.INVISIBLE
        }else{
            when (holder.templateNumber) {
                // Order in this list does not matter. It must stay equal to the list in the click
                // listener so that the icon and the tap outcome agree.
                13,23,40,57,59,64,66,84,86,15,16,20,21,37,38,80,81,1,2,3,4,5,6,7,31,32,33,48,49,50 -> {
                    holder.premiumicon.visibility=View.INVISIBLE
                }
                else -> {
                    holder.premiumicon.visibility=View.VISIBLE
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return templates.size
    }

    /**
     * Swaps in a new array and rebinds every row.
     */
    fun update(templates: Array<String>) {
        this.templates = templates
        notifyDataSetChanged()

    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var template: ImageView = itemView.findViewById(R.id.template)
        /**
         * Assigned in init before the listener is attached.
         */
        lateinit var premiumicon: ImageView
        var templateNumber =0

        init {
            premiumicon = itemView.findViewById(R.id.premiumicon)

            itemView.setOnClickListener {
                if (profile.nilavaram == "kaasu"){
                    val currentname = profile.filename
                    val filetype = context.getString(R.string.filetype)
                    val newfilename = currentname + templateNumber + filetype
                    // Built from string resources plus the old filename and the template number.
                    // The new filename is currentname, then the number, then filetype.
                    val url = context.getString(R.string.screenfile) + context.getString(R.string.screen) + currentname + "/" + currentname + templateNumber + context.getString(R.string.imagetype)
                    profile.filename = currentname + templateNumber + filetype
                    profile.templatenumber = templateNumber
                    profile.save()
                    val intent = Intent(context, DeciderActivity::class.java)
                    intent.putExtra("filename", newfilename)
                    intent.putExtra("logourl", url)
                    intent.putExtra("categoryname", currentname)
                    context.startActivity(intent)
                    (context as Activity).finish()
                }else{
                    when (templateNumber) {
                        13,23,40,57,59,64,66,84,86,15,16,20,21,37,38,80,81,1,2,3,4,5,6,7,31,32,33,48,49,50 -> {
                            val currentname = profile.filename
                            val filetype = context.getString(R.string.filetype)
                            val newfilename = currentname + templateNumber + filetype
                            val url = context.getString(R.string.screenfile) + context.getString(R.string.screen) + currentname + "/" + currentname + templateNumber + context.getString(R.string.imagetype)
                            profile.filename = currentname + templateNumber + filetype
                            profile.templatenumber = templateNumber
                            // The profile is saved before DeciderActivity starts. categoryname
                            // carries the name from before this change.
                            profile.save()
                            val intent = Intent(context, DeciderActivity::class.java)
                            intent.putExtra("filename", newfilename)
                            intent.putExtra("logourl", url)
                            intent.putExtra("categoryname", currentname)
                            // Requires an Activity context for the cast that finishes the current
                            // screen.
                            context.startActivity(intent)
                            (context as Activity).finish()
                        }
                        else -> {
                            // Templates not in the list open the premium screen and leave the
                            // profile unchanged.
                            val intent = Intent(context, TemplatePortraitPremiumActivity::class.java)
                            context.startActivity(intent)
                            (context as Activity).finish()
                        }
                    }
                }
            }

        }
    }
}
