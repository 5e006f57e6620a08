/*
 * Global slot holding the service instance, assigned in RadioService.onCreate.
 */
package net.obmezo.armradio

object RadioServiceHolder {
    var service: RadioService? = null
}
