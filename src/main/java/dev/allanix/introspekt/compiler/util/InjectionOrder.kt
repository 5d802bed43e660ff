/*
 * Maps each injection position to its transformer's constructor, so inject builds a new
 * transformer per call.
 */
package dev.allanix.introspekt.compiler.util

import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

internal enum class InjectionOrder(
    internal val transformerFactory: ((IrStatement) -> Boolean, () -> List<IrStatement>) -> IrElementTransformerVoid
) {
    BEFORE(::BeforeInjectionTransformer), AFTER(::AfterInjectionTransformer)
}
