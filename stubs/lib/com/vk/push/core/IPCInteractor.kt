// Stand-in for the VK push SDK's com.vk.push.core.IPCInteractor, which Maven does not serve here:
// a party to the SDK's inter-process exchange, told when its host goes away.
package com.vk.push.core

interface IPCInteractor {
    fun onDestroy()
}
