/*
 * Shows each SkillCard as one card, with known skill names and levels turned into Farsi labels and
 * the level badge tinted by level. Each bind clears the advice container and rebuilds one TextView
 * per advice string. Recycled rows therefore never keep bullets from an earlier item. The list is
 * fixed when the adapter is built, and getItemCount follows its size.
 */
package com.mivira.app.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.R
import com.mivira.app.models.SkillCard

/**
 * The list is kept as given. No method here replaces it or sends change notices, so showing new
 * data needs a new adapter.
 */
class SkillsAdapter(private val items: List<SkillCard>) : RecyclerView.Adapter<SkillsAdapter.SkillViewHolder>() {

    class SkillViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvSkillName)
        val tvLevel: TextView = view.findViewById(R.id.tvSkillLevel)
        val tvMessage: TextView = view.findViewById(R.id.tvSkillMessage)
        val llAdvice: LinearLayout = view.findViewById(R.id.llAdviceContainer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkillViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_skill_card, parent, false)
        return SkillViewHolder(view)
    }

    override fun onBindViewHolder(holder: SkillViewHolder, position: Int) {
        val skill = items[position]
        
        // Translate Name to Farsi
        holder.tvName.text = getFarsiName(skill.name)
        
        // Translate Level to Farsi
        holder.tvLevel.text = getFarsiLevel(skill.level)
        
        holder.tvMessage.text = skill.message
        
        // Color logic based on level
        val colorStr = getLevelColor(skill.level)
        // getLevelColor only returns literal hex strings from its own table, so parseColor never
        // sees the raw level text. Unknown levels get the else entry.
        holder.tvLevel.backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorStr))
        
        // Advice
        holder.llAdvice.removeAllViews()
        // The container was emptied just above, so only this item's bullets appear. An empty
        // advice list leaves it empty.
        skill.advice.forEach { advice ->
            val tv = TextView(holder.itemView.context)
            tv.text = "• $advice"
            tv.textSize = 13.5f
            tv.gravity = Gravity.CENTER
            val typedValue = TypedValue()
            val theme = tv.context.theme
            // With resolveRefs true, a color resource reference comes back as a nonzero resourceId
            // and is loaded through ContextCompat. Otherwise the raw data value is used. If the
            // theme lacks the attribute, the fixed hex is used instead.
            val colorTextSecondary = if (theme.resolveAttribute(R.attr.colorTextSecondary, typedValue, true)) {
                if (typedValue.resourceId != 0) ContextCompat.getColor(tv.context, typedValue.resourceId) else typedValue.data
            } else Color.parseColor("#6B7280")
            tv.setTextColor(colorTextSecondary)
            tv.setPadding(0, 6, 0, 6)
            holder.llAdvice.addView(tv)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Matching is exact and case-sensitive, so "speaking" is shown unchanged as "speaking".
     */
    private fun getFarsiName(name: String): String {
        return when (name) {
            "Speaking" -> "گفتاری (Speaking)"
            "Reading" -> "خوانداری (Reading)"
            "Writing" -> "نوشتاری (Writing)"
            "Listening" -> "شنیداری (Listening)"
            else -> name
        }
    }

    /**
     * Uses the same keys as getLevelColor. A level added to only one of the two tables shows raw
     * text or the default color.
     */
    private fun getFarsiLevel(level: String): String {
        return when (level) {
            "Excellent" -> "عالی"
            "Very Good" -> "خیلی خوب"
            "Good" -> "خوب"
            "Weak" -> "نیاز به تمرین"
            else -> level
        }
    }

    private fun getLevelColor(level: String): String {
        return when (level) {
            "Excellent" -> "#10B981" // Emerald
            "Very Good" -> "#3B82F6" // Blue
            "Good" -> "#F59E0B" // Amber
            "Weak" -> "#EF4444" // Red
            else -> "#6B7280" // Gray
        }
    }
}
