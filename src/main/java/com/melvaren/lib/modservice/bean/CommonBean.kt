/*
 * A generic pair that holds an identifier of any non-null type together with a name.
 */
package com.melvaren.lib.modservice.bean

data class CommonBean<out T : Any>(val uuid: T, val name: String)
