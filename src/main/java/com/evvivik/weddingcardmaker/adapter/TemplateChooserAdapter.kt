/*
 * Shows a RecyclerView of template previews for the most recent Profile row and turns a tap into a
 * choice of template. The constructor loads that profile once. onBindViewHolder loads each preview
 * image from the app's assets by the profile's filename and the template number, and it decides
 * whether the premium icon shows. Each holder's click listener then either records the choice in
 * the profile and opens DeciderActivity, or opens TemplatePremiumActivity. The adapter's context
 * must be an Activity, since every tap finishes it.
 */
package com.evvivik.weddingcardmaker.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.query.Select
import com.evvivik.weddingcardmaker.DeciderActivity
import com.evvivik.weddingcardmaker.Profile
import com.evvivik.weddingcardmaker.R
import com.evvivik.weddingcardmaker.TemplatePremiumActivity
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * templates holds template numbers as strings. Each one must parse as an Int, because binding
 * calls toInt on it and throws NumberFormatException otherwise.
 */
class TemplateChooserAdapter(private var templates: Array<String>, private val context: Context) :
    RecyclerView.Adapter<TemplateChooserAdapter.TemplateHolder>() {

    /**
     * A single Profile instance is shared by every binding and every holder's click listener.
     * Clicks change its filename and templatenumber in place.
     */
    private val profile: Profile

    init {
        // Takes the id of the row with the highest id, then loads that row again by id. At least
        // one Profile row must exist, or executeSingle yields null and reading id throws.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile =
            Select().from(Profile::class.java).where("id = ?", id).executeSingle<Profile>()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val listItem: View = inflater.inflate(R.layout.template_item, parent, false)
        return TemplateHolder(listItem)
    }


    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        // Reads by bindingAdapterPosition rather than position. The string becomes templateNumber,
        // which the click listener reads later.
        val currentTemplate = templates[holder.bindingAdapterPosition]
        holder.templateNumber = currentTemplate.toInt()
        val filename = profile.filename
        val previewUrl = "file:///android_asset/screenshots/" + filename + "/" + filename+ currentTemplate + ".webp"
        Picasso.get().load(previewUrl).into(holder.template)
        // Profiles marked "kaasu" may use every template; others only the listed ones
        if (profile.nilavaram=="kaasu"){
            // INVISIBLE hides the icon while keeping its space in the row layout.
            holder.premiumicon.visibility=View.INVISIBLE
        }else{
            when (holder.templateNumber) {
                // This list must match the one in the click listener, or a row without the icon
                // would open the premium screen, and the reverse.
                1,2,3,4,5,7,13,20,23,32 -> {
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
     * Replaces the whole array and redraws every row, since notifyDataSetChanged reports no finer
     * changes.
     */
    fun update(templates: Array<String>) {
        this.templates = templates
        notifyDataSetChanged()

    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays 0 until onBindViewHolder sets it.
         */
        var templateNumber =0
        var template: ImageView = itemView.findViewById(R.id.template)
        var premiumicon: ImageView = itemView.findViewById(R.id.premiumicon)

        init {
            // One listener is created per holder. It reads templateNumber at tap time, so it
            // follows whatever row the holder is currently bound to.
            itemView.setOnClickListener {
                if (profile.nilavaram == "kaasu"){
                    val currentname = profile.filename
                    val filetype = context.getString(R.string.filetype)
                    // For filename "abc" and template 7, the new name is "abc7" followed by the
                    // filetype string.
                    val newfilename = currentname + templateNumber + filetype
                    val url = context.getString(R.string.screenfile) + context.getString(R.string.screen) + currentname + "/" + currentname + templateNumber + context.getString(R.string.imagetype)
                    // The profile is saved before the next screen starts, so the choice is stored
                    // first. categoryname still receives the old name held in currentname.
                    profile.filename = currentname + templateNumber + filetype
                    profile.templatenumber = templateNumber
                    profile.save()
                    val intent = Intent(context, DeciderActivity::class.java)
                    intent.putExtra("filename", newfilename)
                    intent.putExtra("logourl", url)
                    intent.putExtra("categoryname", currentname)
                    // context must be an Activity here, because the cast that follows throws
                    // ClassCastException otherwise.
                    context.startActivity(intent)
                    (context as Activity).finish()
                }else{
                    when (templateNumber) {
                        1,2,3,4,5,7,13,20,23,32 -> {
                            val currentname = profile.filename
                            val filetype = context.getString(R.string.filetype)
                            val newfilename = currentname + templateNumber + filetype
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
                        }
                        else -> {
                            // Templates outside the list send the user to TemplatePremiumActivity
                            // without changing the profile.
                            val intent = Intent(context, TemplatePremiumActivity::class.java)
                            context.startActivity(intent)
                            (context as Activity).finish()
                        }
                    }
                }
            }

        }
    }


    /**
     * Reads a file from the app's private storage line by line and joins the lines with no
     * separator between them. A missing or unreadable file is logged and yields an empty string.
     */
    private fun getJsonDataFromInternalStorage(myfilename: String): String {
        var filestream: InputStream? = null
        var ret = ""
        try {
            filestream = context.openFileInput(myfilename)
            if (filestream != null) {
                val inputStreamReader = InputStreamReader(filestream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var receiveString: String? = ""
                val stringBuilder = StringBuilder()
                while (bufferedReader.readLine().also { receiveString = it } != null) {
                    stringBuilder.append(receiveString)
                }
                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("filecheck", "File not found: $e")
        } catch (e: IOException) {
            Log.e("filecheck", "Can not read file: $e")
        } finally {
            // Closes the stream whatever happened above. A failing close is only printed.
            if (filestream != null) {
                try {
                    filestream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return ret
    }
}
