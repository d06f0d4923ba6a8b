/*
 * Lists the files in filesDir/Downloads in a two-column grid, newest modification time first, or
 * shows the empty text when there are none. DownloadsAdapter draws and shares each file.
 */
package com.evvivik.weddingcardmaker

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvivik.weddingcardmaker.adapter.DownloadsAdapter
import java.io.File

/**
 * The exported cards (PNG, JPEG and PDF) of filesDir/Downloads, newest first, in a grid as
 * SavedCardsActivity shows saved cards.
 */
class DownloadsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)

        // listFiles() gives null when the folder does not exist yet, so a run before any export
        // lands in the empty branch. Folders inside it are skipped.
        val files = File(filesDir, "Downloads").listFiles()?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()

        val emptyview = findViewById<TextView>(R.id.empty)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        if (files.isEmpty()) {
            emptyview.visibility = View.VISIBLE
        } else {
            emptyview.visibility = View.GONE
            recyclerView.layoutManager = GridLayoutManager(this, 2)
            recyclerView.adapter = DownloadsAdapter(this, files)
        }
    }
}
