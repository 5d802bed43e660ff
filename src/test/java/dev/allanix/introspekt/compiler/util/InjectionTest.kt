/*
 * Tests the module-level inject helper by compiling a small program with an IR plugin that adds a
 * call to mark() at each call to f(), then running it and checking the order of entries in its
 * log. The run helper builds the plugin, compiles and invokes the program; each test passes a body
 * and an optional order.
 */
package dev.allanix.introspekt.compiler.util

import com.tschuchort.compiletesting.KotlinCompilation
import com.tschuchort.compiletesting.SourceFile
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCompilerApi::class, UnsafeDuringIrConstructionAPI::class)
class InjectionTest {
    // Compiles and runs a program whose run() executes body, with mark() injected at each call to f().
    private fun run(body: String, order: InjectionOrder? = null): List<*> {
        val extension = object : IrGenerationExtension {
            override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
                // Looks only at top-level declarations, and single() fails unless exactly one
                // top-level function is named mark.
                val mark = moduleFragment.files.flatMap { it.declarations }
                    .filterIsInstance<IrSimpleFunction>().single { it.name.asString() == "mark" }
                // Matches by callee name alone, so the nested f() inside log.add(f()) or a val
                // initializer counts too.
                val selector = { statement: IrStatement ->
                    statement is IrCall && statement.symbol.owner.name.asString() == "f"
                }
                // Builds a new call node each time it is invoked instead of sharing one node
                // between sites.
                val injection = { listOf(IrCallImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, mark.returnType, mark.symbol)) }
                // A null order leaves inject's default in force, which the first test expects to
                // be after the match.
                if (order == null) moduleFragment.inject(selector, injection)
                else moduleFragment.inject(selector, injection, order)
            }
        }
        val result = KotlinCompilation().apply {
            // Each compilation loads into a fresh class loader, so log starts empty on every run.
            sources = listOf(SourceFile.kotlin("Main.kt", """
                val log = mutableListOf<Any>()
                fun f(): Int { log.add("f"); return 7 }
                fun g() { log.add("g") }
                fun mark() { log.add("mark") }
                fun run(): List<Any> { $body; return log }
            """))
            compilerPluginRegistrars = listOf(object : CompilerPluginRegistrar() {
                override val pluginId = "inject-test"
                override val supportsK2 = true
                override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
                    IrGenerationExtension.registerExtension(extension)
                }
            })
            // Lets the compiled program resolve the Kotlin standard library from the test's
            // classpath.
            inheritClassPath = true
        }.compile()
        assertEquals(KotlinCompilation.ExitCode.OK, result.exitCode, result.messages)
        // Top-level functions of Main.kt become static methods of MainKt, hence invoke(null).
        return result.classLoader.loadClass("MainKt").getMethod("run").invoke(null) as List<*>
    }

    @Test
    fun injectsAfterEachMatchByDefault() {
        // The f inside log.add(f()) logs "f", then mark runs, then add stores the returned 7.
        assertEquals(listOf("f", "mark", "g", "f", "mark", 7), run("f(); g(); log.add(f())"))
    }

    @Test
    fun injectsBeforeEachMatchAndKeepsItsValue() {
        // mark runs first and n still receives 7 from f().
        assertEquals(listOf("mark", "f", 7), run("val n = f(); log.add(n)", InjectionOrder.BEFORE))
    }
}
