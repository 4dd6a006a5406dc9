package com.mivira.app.adapters

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.mivira.app.R
import com.mivira.app.models.Notice

/**
 * Adapter برای نمایش لیست اطلاعیه‌ها در RecyclerView
 * کلیک روی کارت → متن کامل باز می‌شه + لینک‌ها قابل کلیک
 */
class NoticesAdapter : ListAdapter<Notice, NoticesAdapter.VH>(DIFF) {

    // چه اطلاعیه‌هایی باز شده‌اند
    private val expandedIds = mutableSetOf<Long>()

    /**
     * Rows are matched by id; contents are compared with equals, so any changed field rebinds the
     * row while an unchanged id keeps its position.
     */
    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Notice>() {
            override fun areItemsTheSame(a: Notice, b: Notice) = a.id == b.id
            override fun areContentsTheSame(a: Notice, b: Notice) = a == b
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notice, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, pos: Int) {
        val item = getItem(pos)

        // A null or blank title falls back to a generic label.
        holder.tvTitle.text = item.title?.takeIf { it.isNotBlank() } ?: "اطلاعیه"

        // نمایش متن
        holder.tvContent.text = item.content ?: ""

        // Linkify برای تشخیص خودکار لینک‌ها در متن
        Linkify.addLinks(holder.tvContent, Linkify.WEB_URLS)
        // Without LinkMovementMethod, the spans Linkify adds show as links but never receive
        // clicks.
        holder.tvContent.movementMethod = LinkMovementMethod.getInstance()
        // This must run after Linkify.addLinks, because it rewrites the URLSpans that Linkify just
        // created.
        makeLinksOpenInBrowser(holder.tvContent)

        holder.tvDate.text = item.date ?: ""

        // نمایش نقش (class → خود نام کلاس!)
        val roleText = when {
            // Order matters: an exact "class" role with no classNames shows the generic label
            // before the other checks. Any role containing "class" shows classNames when present.
            item.role == "class" && item.classNames.isNullOrBlank() -> "کلاس"
            item.role == "all" -> "همه"
            item.role == "teacher" -> "معلمان"
            item.role == "student" -> "دانش\u200cآموزان"
            item.role == "class" && !item.classNames.isNullOrBlank() ->
                item.classNames
            item.role?.contains("class") == true && !item.classNames.isNullOrBlank() ->
                item.classNames
            item.role?.contains("class") == true -> "کلاس"
            else -> item.role ?: "عمومی"
        }
        holder.tvRole.text = roleText

        // رنگ پس‌زمینه بر اساس نقش
        val roleColor = when (item.role) {
            "student" -> 0xFFA855F7.toInt()   // purple
            "teacher" -> 0xFF3B82F6.toInt()   // blue
            "class"   -> 0xFF10B981.toInt()   // emerald
            else      -> 0xFF6366F1.toInt()   // indigo
        }
        holder.tvRole.setBackgroundColor(roleColor)

        // وضعیت باز/بسته بودن اطلاعیه
        val isExpanded = expandedIds.contains(item.id)

        // Expanded state lives in expandedIds keyed by id, not in the view, so recycled holders
        // show the right state.
        holder.tvContent.visibility = if (isExpanded) View.VISIBLE else View.GONE

        // چرخش آیکون expand
        holder.ivExpand.rotation = if (isExpanded) 180f else 0f

        // کلیک = expand/collapse
        holder.itemView.setOnClickListener {
            // Toggling the id and rebinding the row updates both content visibility and arrow
            // rotation. State and position are read at click time: rows above may have been
            // inserted or removed since this row was bound.
            if (item.id in expandedIds) expandedIds.remove(item.id)
            else expandedIds.add(item.id)
            notifyItemChanged(holder.bindingAdapterPosition)
        }

        // The movement method makes the content view clickable, so it handles taps itself. Without
        // this listener, tapping the body text would not collapse the card.
        holder.tvContent.setOnClickListener {
            if (item.id in expandedIds) expandedIds.remove(item.id)
            else expandedIds.add(item.id)
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }

    /**
     * این متد با استفاده از URLSpan موجود، یک URLSpan جدید از نوع کاستم
     * ست می‌کنه که onClick رو override می‌کنه و لینک رو توی مرورگر باز می‌کنه.
     */
    private fun makeLinksOpenInBrowser(tv: TextView) {
        val text = tv.text
        // With no links found the text may stay a plain String, leaving no spans to rewrite.
        if (text !is Spannable) return

        // getSpans returns an array taken before the loop, so removing and adding spans inside it
        // does not change what is iterated.
        val spans = text.getSpans(0, text.length, URLSpan::class.java)
        for (span in spans) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val flags = text.getSpanFlags(span)
            var url = span.url ?: continue

            // اگر پروتکل نداشت، https اضافه کن
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }

            val finalUrl = url
            // حذف span قبلی
            text.removeSpan(span)
            // ست کردن span جدید با onClick کاستم
            text.setSpan(object : URLSpan(finalUrl) {
                override fun onClick(widget: View) {
                    // Failures such as no app to handle the URL are swallowed, so a tap just does
                    // nothing.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
                        widget.context.startActivity(intent)
                    } catch (_: Exception) { }
                }
            }, start, end, flags)
        }
    }


    class VH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * If the id is absent, the root view is cast instead; the cast throws when the root isn't
         * a MaterialCardView.
         */
        val card = view.findViewById<MaterialCardView>(R.id.cardNotice) ?: view as MaterialCardView
        val tvTitle: TextView = view.findViewById(R.id.tvNoticeTitle)
        val tvContent: TextView = view.findViewById(R.id.tvNoticeContent)
        val tvDate: TextView = view.findViewById(R.id.tvNoticeDate)
        val tvRole: TextView = view.findViewById(R.id.tvNoticeRole)
        val ivExpand: ImageView = view.findViewById(R.id.ivExpand)
    }
}
