/*
 * Sorts ActivePermission items so required ones come first, because negated true compares below
 * negated false.
 */
package com.garnetia.activeprotection

import com.garnetia.activeprotection.models.ActivePermission

class ActivePermissionRequiredComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(!(a as ActivePermission).isRequired, !((b as ActivePermission).isRequired))
}
