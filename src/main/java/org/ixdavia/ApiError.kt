/*
 * An IOException that also carries an integer code with its message.
 */
package org.ixdavia

import java.io.IOException

class ApiError(val code: Int, override val message: String) : IOException(message)
