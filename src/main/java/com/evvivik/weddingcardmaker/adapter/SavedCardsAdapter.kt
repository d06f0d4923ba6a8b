/*
 * Lists saved cards by name with a PNG preview and, on a tap, opens the editor that matches the
 * card's template. names drives the item count, the binding and the tap. The previews are loaded
 * from the PNG files in SavedJSON.
 */
package com.evvivik.weddingcardmaker.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvivik.weddingcardmaker.ContentOrientationSavedActivity
import com.evvivik.weddingcardmaker.ContentPortraitSavedActivity
import com.evvivik.weddingcardmaker.R
import com.squareup.picasso.Picasso

import java.io.File

/**
 * Shows the saved cards of filesDir/SavedJSON. Each entry of names is a card's PNG file name; the
 * card's JSON is the file of the same name ending in ".json".
 */
class SavedCardsAdapter(
    private val context: Context,
    private val names: ArrayList<String>,
    private val imageUrls: ArrayList<String>
) : RecyclerView.Adapter<SavedCardsAdapter.CardHolder>() {

    private val folder = File(context.filesDir, "SavedJSON")

    inner class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.savedcardimage)
        var name: TextView = itemView.findViewById(R.id.savedcardname)

        init {
            itemView.setOnClickListener {
                // For "Our card.png" this gives "Our card". That base name finds the JSON here and
                // goes to the editor as the "jsonfilename" extra.
                val cardName = names[bindingAdapterPosition].removeSuffix(".png")
                // The saved JSON keeps its template's marker, which names the editor to open.
                val json = File(folder, "$cardName.json")
                // The whole file is read and searched as plain text, so the marker anywhere in it
                // picks the orientation editor. A missing JSON, or one without the marker, opens
                // the portrait saved editor.
                val editor = if (json.exists() && json.readText().contains("orientationx")) {
                    ContentOrientationSavedActivity::class.java
                } else {
                    ContentPortraitSavedActivity::class.java
                }
                val intent = Intent(context, editor)
                intent.putExtra("jsonfilename", cardName)
                context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.savedcards_item, parent, false)
        return CardHolder(v)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val fileName = names[position]
        // Only a trailing ".png" is removed; a name without it shows unchanged.
        holder.name.text = fileName.removeSuffix(".png")
        Picasso.get().load(File(folder, fileName)).into(holder.image)
    }

    override fun getItemCount(): Int {
        return names.size
    }
}
