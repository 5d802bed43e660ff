/*
 * Wraps each expression the selector matches in a composite that runs freshly built statements
 * first and ends with the matched expression, so the composite yields its value.
 */
package dev.allanix.introspekt.compiler.util

import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrCompositeImpl
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

internal class BeforeInjectionTransformer(
    private val needleSelector: (IrStatement) -> Boolean,
    private val injection: () -> List<IrStatement>
) : IrElementTransformerVoid() {
    override fun visitExpression(expression: IrExpression): IrExpression {
        // Children are transformed first, so nested matches get wrapped before their parent is
        // tested.
        val transformedExpression = super.visitExpression(expression)
        if (!needleSelector(transformedExpression)) return transformedExpression
        return IrCompositeImpl(
            SYNTHETIC_OFFSET, SYNTHETIC_OFFSET,
            transformedExpression.type,
            null,
            injection() + transformedExpression
        )
    }
}
