/*
 * A collection problem that did not stop the run: the step's title, what went wrong and a hint.
 */
package galnolix.obf

data class Issue(val title: String, val reason: String, val hint: String)
