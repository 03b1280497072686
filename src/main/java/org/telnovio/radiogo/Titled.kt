/*
 * Declares a shared contract for any type exposing a read-only text title.
 */
package org.telnovio.radiogo

interface Titled { val title: String }
