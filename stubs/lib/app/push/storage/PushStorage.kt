// Stand-in for the VK push SDK's push storage (named app.push.storage.PushStorage by the app's
// copy of the SDK), which Maven does not serve here: the app's push code only passes it along.
package app.push.storage

interface PushStorage
