/*
 * Feeds a two-level expandable list: group i is the label groupData[i] and its children are the
 * JsonObject nodes in childData[i], so both lists must stay index-aligned. Group rows show an
 * arrow only when there is more than one child, and child rows show a rewritten name and an
 * optional ping. expandedGroups is a separate open/closed record driven by toggleGroup.
 */
package net.ip12345.whalevpn.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import net.ip12345.whalevpn.R

class AreaAdapter(
    private val groupData: List<String>,
    private val childData: List<List<JsonObject>>
) : BaseExpandableListAdapter() {
    /**
     * getGroupView draws the arrow from its isExpanded argument, not from this set.
     */
    private val expandedGroups = mutableSetOf<Int>()

    override fun getGroupCount(): Int = groupData.size
    override fun getChildrenCount(groupPosition: Int): Int = childData[groupPosition].size
    override fun getGroup(groupPosition: Int): String = groupData[groupPosition]
    override fun getChild(groupPosition: Int, childPosition: Int): JsonObject = childData[groupPosition][childPosition]
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()
    /**
     * Ids repeat across groups (every first child is 0), tolerated because hasStableIds is false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()
    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.item_area_parent, parent, false)

        val tvProvince = view.findViewById<TextView>(R.id.tvProvinceName)
        val ivExpand = view.findViewById<ImageView>(R.id.ivExpand)

        tvProvince.text = getGroup(groupPosition)

        val childCount = childData[groupPosition].size
        // Zero or one child hides the arrow but keeps its space, and the rotation is reset so a
        // recycled row never keeps a 90° turn.
        if (childCount <= 1) {
            ivExpand.visibility = View.INVISIBLE
            ivExpand.rotation = 0f
        } else {
            ivExpand.visibility = View.VISIBLE
            ivExpand.rotation = if (isExpanded) 90f else 0f
        }

        return view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.item_area_child, parent, false)

        val tvAreaName = view.findViewById<TextView>(R.id.tvAreaName)
        val tvPing = view.findViewById<TextView>(R.id.tvPing)

        val areaNode = getChild(groupPosition, childPosition)
        val areaName = (areaNode["name"]?.asString ?: "")
            .replace("混合", "随机")
            .replace("大宽带", "自营")
            .replace("大带宽", "自营")
            .replace("大宽度", "自营")
            // A trailing digit 1-9 is shown as a letter A-I
            .replace(Regex("(\\d)$")) { match ->
                val num = match.value.toIntOrNull() ?: 0
                // Only the last digit matches: "Node3" becomes "NodeC" ('A' - 1 + 3), "Node12"
                // becomes "Node1B", and a trailing 0 stays as it is.
                if (num in 1..9) {
                    ('A' - 1 + num).toString()
                } else {
                    match.value
                }
            }
        tvAreaName.text = areaName

        // A non-numeric ping makes asInt throw; the catch yields 0, which hides the label.
        val pingMs = try {
            areaNode["ping"]?.asInt ?: 0
        } catch (e: Exception) {
            0
        }
        // Shown only for 1 to 500 ms: 120 gives "120ms", while 0 or 650 hides it.
        if (pingMs > 0 && pingMs <= 500) {
            tvPing.text = "${pingMs}ms"
            tvPing.visibility = View.VISIBLE
        } else {
            tvPing.visibility = View.GONE
        }

        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    fun toggleGroup(groupPosition: Int) {
        if (expandedGroups.contains(groupPosition)) {
            expandedGroups.remove(groupPosition)
        } else {
            expandedGroups.add(groupPosition)
        }
        // Forces every visible row to redraw after the set changes.
        notifyDataSetChanged()
    }

    fun isGroupExpanded(groupPosition: Int): Boolean = expandedGroups.contains(groupPosition)
}
