package dev.allanix.introspekt.compiler.util

import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.builders.declarations.buildVariable
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrCompositeImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.name.Name

internal class AfterInjectionTransformer(
    private val needleSelector: (IrStatement) -> Boolean,
    private val injection: () -> List<IrStatement>
) : IrElementTransformerVoidWithContext() {
    override fun visitExpression(expression: IrExpression): IrExpression {
        // Children are transformed first, so the selector sees the already rewritten subtree and
        // nested matches get their injections innermost first.
        val transformedExpression = super.visitExpression(expression)
        if (!needleSelector(transformedExpression)) return transformedExpression
        // The composite keeps the needle's type so the parent still sees an expression of the type
        // it expects; injection() runs once per match, giving each site its own statements.
        // A temporary holds the needle's value and is read last, so the composite yields it.
        val needle = buildVariable(
            currentDeclarationParent, SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, IrDeclarationOrigin.IR_TEMPORARY_VARIABLE,
            Name.identifier("needle"), transformedExpression.type
        ).apply { initializer = transformedExpression }
        return IrCompositeImpl(
            SYNTHETIC_OFFSET,
            SYNTHETIC_OFFSET,
            transformedExpression.type,
            null,
            listOf(needle) + injection() + IrGetValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, needle.symbol)
        )
    }
}
