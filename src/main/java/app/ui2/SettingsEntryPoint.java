/*
 * Declares the no-argument injection call that Hilt_VirtualCardIssueFragment makes on its first
 * attach.
 */
package app.ui2;

public interface SettingsEntryPoint {
    void injectVirtualCardIssueFragment();

}
