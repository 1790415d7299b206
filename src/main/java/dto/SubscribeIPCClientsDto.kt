/*
 * Pairs the auth and push IPC clients, with no test push client.
 */
package dto

import auth.AuthIPCClient
import push.PushIPCClient

data class SubscribeIPCClientsDto(val authIPCClient: AuthIPCClient, val pushIPCClient: PushIPCClient)
