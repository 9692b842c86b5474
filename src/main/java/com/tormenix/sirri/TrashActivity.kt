/*
 * Lists only trashed notes and lets each be restored or deleted for good through a dialog. Tapping
 * a row and tapping its menu button open the same options dialog. The list is rebuilt from the
 * store on every onResume and after every action, and the empty text shows whenever nothing is
 * trashed.
 */
package com.tormenix.sirri

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Trashed notes: restore, or delete for ever after a confirmation. */
class TrashActivity : BaseActivity() {

    private lateinit var adapter: NotesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trash)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        adapter = NotesAdapter(onClick = { showOptions(it) }, onMenu = { n, _ -> showOptions(n) })
        val list = findViewById<RecyclerView>(R.id.trashList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // The filter keeps only notes marked trashed from what list returns.
        val trashed = App.instance.store.list(includeTrashed = true).filter { it.trashed }
        adapter.submit(trashed)
        findViewById<TextView>(R.id.emptyText).visibility = if (trashed.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showOptions(n: Note) {
        val options = arrayOf<CharSequence>(getString(R.string.restore), getString(R.string.delete_forever))
        AlertDialog.Builder(this)
            .setTitle(n.title.ifEmpty { getString(R.string.untitled) })
            .setItems(options) { _, which ->
                if (which == 0) {
                    App.instance.store.restore(n.id)
                    Toast.makeText(this, R.string.restored, Toast.LENGTH_SHORT).show()
                    refresh()
                } else {
                    // Permanent deletion needs a second confirmation; cancelling it leaves the
                    // note in the trash.
                    AlertDialog.Builder(this)
                        .setMessage(R.string.delete_forever_confirm)
                        .setPositiveButton(R.string.yes_delete) { _, _ ->
                            App.instance.store.deleteForever(n.id)
                            refresh()
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
            .show()
    }
}
