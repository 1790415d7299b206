// Stand-in for the VK push SDK's test-push IPC client (named testpush.TestPushIPCClient by the
// app's copy of the SDK), which Maven does not serve here: the app's push code only carries it.
package testpush

interface TestPushIPCClient
