// Stand-in for the VK push SDK's push IPC client (named push.PushIPCClient by the app's copy of the
// SDK), which Maven does not serve here: the app's push code only carries it in its DTOs.
package push

interface PushIPCClient
