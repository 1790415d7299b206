/*
 * RecyclerView adapter observer whose onChanged only defers to the base implementation.
 */
package app.ui

import androidx.recyclerview.widget.RecyclerView

class CardListObserver : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {



        super.onChanged()
    }

}
