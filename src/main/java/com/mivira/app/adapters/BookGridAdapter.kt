package com.mivira.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.R
import com.mivira.app.books.BookUi

/**
 * Tiles of the library grid: the level's cover, Persian and English titles and the book's state
 * on this device. Tap and long press hand the tile's book on.
 */
class BookGridAdapter(
    private var items: List<BookUi>,
    private val onClick: (BookUi) -> Unit,
    private val onLongClick: (BookUi) -> Unit
) : RecyclerView.Adapter<BookGridAdapter.BookViewHolder>() {

    class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivCover: ImageView = view.findViewById(R.id.ivBookCover)
        val tvTitleFa: TextView = view.findViewById(R.id.tvBookTitleFa)
        val tvTitleEn: TextView = view.findViewById(R.id.tvBookTitleEn)
        val tvStatus: TextView = view.findViewById(R.id.tvBookStatus)
    }

    fun submit(list: List<BookUi>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false)
        return BookViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val item = items[position]
        val info = item.info
        val ctx = holder.itemView.context

        // Level 0 is the starter book; the others pair up as in the course levels (1-2 … 11-12).
        holder.ivCover.setImageResource(
            when (info.level) {
                0 -> R.drawable.cover_starter
                1, 2 -> R.drawable.cover_eu12
                3, 4 -> R.drawable.cover_eu34
                5, 6 -> R.drawable.cover_eu56
                7, 8 -> R.drawable.cover_eu78
                9, 10 -> R.drawable.cover_eu910
                else -> R.drawable.cover_eu1112
            }
        )
        holder.tvTitleFa.text = info.titleFa.ifBlank { info.title }
        holder.tvTitleEn.text = info.title

        val (status, color) = when {
            info.comingSoon -> "به‌زودی" to R.color.colorTextSecondary
            !item.owned -> "قفل" to R.color.error_red
            item.downloaded -> "آماده مطالعه" to R.color.success_green
            else -> "برای دانلود بزنید" to R.color.brand_primary
        }
        holder.tvStatus.text = status
        holder.tvStatus.setTextColor(ContextCompat.getColor(ctx, color))
        holder.itemView.alpha = if (info.comingSoon) 0.5f else 1f

        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener {
            onLongClick(item)
            true
        }
    }

    override fun getItemCount() = items.size
}
