/*
 * A runtime exception that carries, along with its message, the fragment it concerns.
 */
package app.fragment

import fragments.AppFragment

public class FragmentException(public val fragment: AppFragment, message: String?) : RuntimeException(message)
