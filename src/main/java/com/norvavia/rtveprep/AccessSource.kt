/*
 * Declares a single source of the product ids a user can currently access.
 */
package com.norvavia.rtveprep

interface AccessSource { fun products(): Set<String> }
