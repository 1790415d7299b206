/*
 * Toggles the feature list of one service point row when its arrow or its name is clicked. The
 * current state is read from the serviceList visibility and written to both the views and the
 * adapter's expandedTags, so a later bind of the same tag restores it. The mode value picks a when
 * branch, and the branch for 0 and the branch for every other value perform the same toggle.
 */
package adapters

import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import ru.cyvezo.transport.App
import ru.cyvezo.transport.api.models.map.MapTag
import ru.ps55.omka.R

class ServicePointExpandListener(
    val holder: ServicePointAdapter.ServicePointViewHolder,
    val adapter: ServicePointAdapter,
    val tag: MapTag,
    val mode: Int,
) : View.OnClickListener{
    override fun onClick(v: View?) {
        when(mode){
            0 -> {
                with(holder.serviceList) {
                    // A row with no feature views never toggles, which matches the arrow that
                    // binding hides for such rows.
                    if(childCount > 0) {
                        val expandVisible = visibility == View.VISIBLE
                        with(adapter.expandedTags) {
                            with(holder.expandImage) {
                                // Collapsing removes the tag so the next bind shows the row
                                // closed. The description keeps its earlier visibility when it has
                                // text and is hidden when it is empty.
                                if (expandVisible) {
                                    remove(this@ServicePointExpandListener.tag)
                                    holder.serviceList.visibility = View.GONE
                                    setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_chevron_right))
                                    if (this@ServicePointExpandListener.tag.description.isNullOrEmpty())
                                        holder.descriptionText.visibility = View.GONE
                                    else
                                        holder.descriptionText.text = this@ServicePointExpandListener.tag.description
                                } else {
                                    // Expanding records the tag so the row reopens after the
                                    // holder is reused.
                                    add(this@ServicePointExpandListener.tag)
                                    holder.serviceList.visibility = View.VISIBLE
                                    setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_expand_more))
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                with(holder.serviceList) {
                    // This is the same check as in the arrow branch: with no feature views, a
                    // click on the name does nothing.
                    if(childCount > 0) {
                        val expandVisible = visibility == View.VISIBLE
                        with(adapter.expandedTags) {
                            with(holder.expandImage) {
                                // These are the same collapse and expand steps as above, and they
                                // stay in step with how onBindViewHolder reads expandedTags.
                                if (expandVisible) {
                                    remove(this@ServicePointExpandListener.tag)
                                    holder.serviceList.visibility = View.GONE
                                    setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_chevron_right))
                                    if (this@ServicePointExpandListener.tag.description.isNullOrEmpty())
                                        holder.descriptionText.visibility = View.GONE
                                    else
                                        holder.descriptionText.text = this@ServicePointExpandListener.tag.description
                                } else {
                                    add(this@ServicePointExpandListener.tag)
                                    holder.serviceList.visibility = View.VISIBLE
                                    setImageDrawable(AppCompatResources.getDrawable(App.context, R.drawable.ic_expand_more))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
