// Stand-in for the VK push SDK's auth IPC client (named auth.AuthIPCClient by the app's copy of the
// SDK), which Maven does not serve here: the app's push code only carries it in its DTOs.
package auth

interface AuthIPCClient
