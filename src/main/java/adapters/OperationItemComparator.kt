/*
 * Orders operations by ascending id, which the page source uses to find a page's smallest id.
 */
package adapters

import ru.cyvezo.transport.api.models.operation.OperationItem

class OperationItemComparator : Comparator<OperationItem> {
    override fun compare(o1: OperationItem, o2: OperationItem) = compareValues(o1.id, o2.id)
}
