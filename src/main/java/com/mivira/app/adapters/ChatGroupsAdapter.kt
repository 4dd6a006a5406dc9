package com.mivira.app.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivira.app.R
import com.mivira.app.models.Course

/**
 * Rows of the messenger tab: one class chat each, with its initial, title, last message, the
 * time of that message and an unread badge. A tap hands the row's course on.
 */
class ChatGroupsAdapter(
    private val items: List<GroupUi>,
    private val onClick: (Course) -> Unit
) : RecyclerView.Adapter<ChatGroupsAdapter.GroupViewHolder>() {

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvInitial: TextView = view.findViewById(R.id.tvGroupInitial)
        val tvTitle: TextView = view.findViewById(R.id.tvGroupTitle)
        val tvLastMessage: TextView = view.findViewById(R.id.tvLastMessage)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val badgeUnread: TextView = view.findViewById(R.id.badgeUnread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_group, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val item = items[position]

        val title = item.course.title.takeIf { !it.isNullOrBlank() && it != "null" }
            ?: holder.itemView.context.getString(R.string.chat_group_default)
        holder.tvTitle.text = title
        holder.tvInitial.text = title.trim().take(1)

        // Media rows show their kind, as the reply quotes in the chat do.
        val last = item.lastMessage
        holder.tvLastMessage.text = when {
            last == null -> "هنوز پیامی ارسال نشده"
            last.type == "image" -> "${last.senderName}: 📷 تصویر"
            last.type == "video" -> "${last.senderName}: 🎬 ویدیو"
            last.type == "voice" -> "${last.senderName}: 🎙 پیام صوتی"
            else -> "${last.senderName}: ${last.text}"
        }
        holder.tvTime.text = last?.time ?: ""

        // Visibility is set on every bind because holders are recycled between groups.
        if (item.unread > 0) {
            holder.badgeUnread.visibility = View.VISIBLE
            holder.badgeUnread.text = if (item.unread > 99) "99+" else item.unread.toString()
        } else {
            holder.badgeUnread.visibility = View.GONE
        }

        holder.itemView.setOnClickListener { onClick(item.course) }
    }

    override fun getItemCount() = items.size
}
