/*
 * Walks the receiver's IR tree, adding statements after each matching expression by default, or
 * before it when order is BEFORE.
 */
package dev.allanix.introspekt.compiler.util

import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrStatement

internal fun IrElement.inject(
    needleSelector: (IrStatement) -> Boolean,
    injection: () -> List<IrStatement>,
    order: InjectionOrder = InjectionOrder.AFTER
) {
    transform(order.transformerFactory(needleSelector, injection), null)
}
