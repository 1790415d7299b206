/*
 * Passes the tag at the holder's current adapter position to the adapter's onTagClickListener, if
 * one is set. Every mode value does this.
 */
package adapters

import android.view.View

class ServicePointSelectListener(
    val adapter : ServicePointAdapter,
    val holder : ServicePointAdapter.ServicePointViewHolder,
    val mode : Int,
) : View.OnClickListener
{
    override fun onClick(v: View?) {
        when(mode){
            0 -> {
                adapter.onTagClickListener?.invoke(adapter.tags[holder.adapterPosition])
            }
            else -> {
                adapter.onTagClickListener?.invoke(adapter.tags[holder.adapterPosition])
            }
        }
    }
}
