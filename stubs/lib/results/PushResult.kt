// Stand-in for the VK push SDK's results.PushResult, which Maven does not serve here: the outcome
// of one push step (the app's push code only names the type).
package results

interface PushResult
