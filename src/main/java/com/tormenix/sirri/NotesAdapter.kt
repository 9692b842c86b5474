/*
 * Keeps the full note list and a filtered list that the rows come from. submit, setQuery and
 * setSection each change one input and rebuild the filtered list through applyFilter, which then
 * refreshes every row. Binding reads only the filtered list. It picks row icons by section and
 * builds a masked or preview subtitle from the note's JSON content. Taps on a row and on its menu
 * button are passed to the two constructor callbacks with the bound note.
 */
package com.tormenix.sirri

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONObject

/** RecyclerView adapter with search + section filter. */
class NotesAdapter(
    private val onClick: (Note) -> Unit,
    private val onMenu: (Note, View) -> Unit
) : RecyclerView.Adapter<NotesAdapter.VH>() {

    /**
     * Unfiltered source as last submitted; every filter pass starts again from this list.
     */
    private var all: List<Note> = emptyList()
    /**
     * Adapter positions index this list, never all.
     */
    private var shown: List<Note> = emptyList()
    private var query: String = ""
    private var sectionFilter: String? = null // null = all

    fun submit(notes: List<Note>) {
        all = notes
        applyFilter()
    }

    fun setQuery(q: String) {
        // Trimming makes a whitespace-only query empty, so it matches every note.
        query = q.trim()
        applyFilter()
    }

    fun setSection(s: String?) {
        sectionFilter = s
        applyFilter()
    }

    private fun applyFilter() {
        shown = all.filter { n ->
            val secOk = sectionFilter == null || n.section == sectionFilter
            // Only the title is searched, ignoring case; note content is never matched.
            val qOk = query.isEmpty() || n.title.contains(query, ignoreCase = true)
            secOk && qOk
        }
        // Refreshes the whole list with no item diff, so every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val n = shown[position]
        // An empty title shows the untitled string resource.
        h.title.text = n.title.ifEmpty { h.itemView.context.getString(R.string.untitled) }
        h.imgIcon.visibility = if (n.images.isNotEmpty()) View.VISIBLE else View.GONE

        h.lockIcon.visibility = if (n.locked) View.VISIBLE else View.GONE
        h.pinIcon.visibility = if (n.pinned) View.VISIBLE else View.GONE

        // Per-section accent icon + soft tile background.
        val (iconRes, bgRes) = when (Section.of(n.section)) {
            Section.PASSWORD -> R.drawable.ic_key to R.drawable.bg_icon_soft
            Section.CARD -> R.drawable.ic_card to R.drawable.bg_icon_soft
            Section.OTHER -> R.drawable.ic_folder to R.drawable.bg_icon_soft
            Section.GENERAL -> R.drawable.ic_doc to R.drawable.bg_icon_soft_yellow
        }
        h.icon.setImageResource(iconRes)
        h.icon.setBackgroundResource(bgRes)
        val accent = when (Section.of(n.section)) {
            // GENERAL gets one tint and every other section shares another.
            Section.GENERAL -> 0xFFF0B428.toInt()
            else -> 0xFFC4154C.toInt()
        }
        h.icon.setColorFilter(accent)

        // Subtitle preview: masked when locked, otherwise derived from the section's content.
        val sub = subtitleFor(n)
        // When the preview is empty but images exist, the subtitle shows the image count instead.
        h.subtitle.text = if (sub.isEmpty() && n.images.isNotEmpty())
            h.itemView.context.getString(R.string.attached_images, n.images.size) else sub

        // Color label dot.
        if (n.color != 0) {
            // A color of 0 means no label, so the dot is hidden.
            val dot = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(n.color)
            }
            h.colorDot.background = dot
            h.colorDot.visibility = View.VISIBLE
        } else h.colorDot.visibility = View.GONE

        // Listeners are set again on every bind so a recycled holder reports the note it now
        // shows.
        h.itemView.setOnClickListener { onClick(n) }
        h.menu.setOnClickListener { onMenu(n, it) }
    }

    private fun subtitleFor(n: Note): String {
        // Locked notes return a mask before their content is parsed.
        if (n.locked) return "••••••••"
        // Content that fails to parse as JSON gives an empty subtitle.
        return try {
            val o = JSONObject(n.content)
            when (Section.of(n.section)) {
                Section.PASSWORD -> {
                    val acc = o.optString("account")
                    if (acc.isNotEmpty()) "$acc • ••••••••" else "••••••••"
                }
                Section.CARD -> {
                    // For example, "4111 1111 1111 1234" keeps the digits only and shows "••••
                    // 1234". Fewer than four digits shows "••••".
                    val num = o.optString("number").filter { it.isDigit() }
                    if (num.length >= 4) "•••• ${num.takeLast(4)}" else "••••"
                }
                else -> o.optString("body").lineSequence().firstOrNull()?.take(60) ?: ""
            }
        } catch (_: Exception) { "" }
    }

    /**
     * Looks up each row view once, when the holder is created.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.noteTitle)
        val subtitle: TextView = v.findViewById(R.id.noteSubtitle)
        val icon: ImageView = v.findViewById(R.id.noteIcon)
        val lockIcon: ImageView = v.findViewById(R.id.lockIcon)
        val pinIcon: ImageView = v.findViewById(R.id.pinIcon)
        val colorDot: View = v.findViewById(R.id.colorDot)
        val menu: ImageView = v.findViewById(R.id.menuBtn)
        val imgIcon: ImageView = v.findViewById(R.id.imgIcon)
    }
}
