// Stand-in for the VK push SDK's clientsdk.repository.CommonRepository, which Maven does not serve
// here (the app's copy of the SDK only passes it along).
package clientsdk.repository

interface CommonRepository
