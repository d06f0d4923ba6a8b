/*
 * Binds each File of the list to a grid item showing its name and, for images, a Picasso-loaded
 * preview. A tap builds an ACTION_SEND intent whose type comes from mimeType and whose stream is a
 * content uri, with read permission granted to the app that receives it.
 */
package com.evvivik.weddingcardmaker.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.evvivik.weddingcardmaker.R
import com.squareup.picasso.Picasso

import java.io.File

/**
 * Shows the exported files of filesDir/Downloads. Images show as pictures, a PDF by its name only.
 * A tap hands the file to other apps through a chooser, with a FileProvider uri since the files are
 * private.
 */
class DownloadsAdapter(private val context: Context, private val files: List<File>) :
    RecyclerView.Adapter<DownloadsAdapter.FileHolder>() {

    inner class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView = itemView.findViewById(R.id.savedcardimage)
        var name: TextView = itemView.findViewById(R.id.savedcardname)

        init {
            itemView.setOnClickListener {
                // bindingAdapterPosition is read at tap time, so the file matches what the holder
                // currently shows, not what it showed when it was created.
                val file = files[bindingAdapterPosition]
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = mimeType(file)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharefile)))
            }
        }
    }

    /**
     * Only the extension counts, case-insensitively: "Card.PNG" gives image/png, while any other
     * extension, such as "jpg", or none at all falls to image/jpeg.
     */
    private fun mimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            else -> "image/jpeg"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.savedcards_item, parent, false)
        return FileHolder(v)
    }

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val file = files[position]
        holder.name.text = file.name
        // Holders are reused, so both branches set visibility. Without the VISIBLE reset, an image
        // bound into a holder that last showed a PDF would stay hidden.
        if (file.extension.lowercase() == "pdf") {
            holder.image.visibility = View.GONE
        } else {
            holder.image.visibility = View.VISIBLE
            Picasso.get().load(file).into(holder.image)
        }
    }

    override fun getItemCount(): Int {
        return files.size
    }
}
