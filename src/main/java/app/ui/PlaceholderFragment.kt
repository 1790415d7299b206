/*
 * Declares an open, memberless InjectedBottomSheetP subclass for extension.
 */
package app.ui

open class PlaceholderFragment: InjectedBottomSheetP()
