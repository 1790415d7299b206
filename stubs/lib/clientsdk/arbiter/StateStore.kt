// Stand-in for the VK push SDK's clientsdk.arbiter.StateStore, which Maven does not serve here:
// the SDK's store of connection state (the app's copy only passes it along).
package clientsdk.arbiter

interface StateStore
