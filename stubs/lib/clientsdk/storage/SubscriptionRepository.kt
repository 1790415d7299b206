// Stand-in for the VK push SDK's clientsdk.storage.SubscriptionRepository, which Maven does not
// serve here (the app's copy of the SDK only passes it along).
package clientsdk.storage

interface SubscriptionRepository
