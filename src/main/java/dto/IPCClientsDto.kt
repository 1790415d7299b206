/*
 * Groups the auth, push and optional test push IPC clients.
 */
package dto

import auth.AuthIPCClient
import push.PushIPCClient
import testpush.TestPushIPCClient

data class IPCClientsDto(val authIPCClient: AuthIPCClient, val pushIPCClient: PushIPCClient, val testPushIPCClient: TestPushIPCClient?)
