// Stand-in for the VK push SDK's clientsdk.transport.TransportClient, which Maven does not serve
// here (the app's copy of the SDK only passes it along).
package clientsdk.transport

interface TransportClient
