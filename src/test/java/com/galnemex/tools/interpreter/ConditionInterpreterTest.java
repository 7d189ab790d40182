/*
 * Runs the demo `main` methods of the condition interpreter and the tokenizer, captures what they
 * print to the console and looks for the expected lines in it. It then uses the interpreter
 * directly: it substitutes variables into an expression, lists the variable names an expression
 * needs, evaluates both `ConditionalExpression` forms and checks that malformed expressions throw
 * `InterpreterException`.
 */
package com.galnemex.tools.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * The interpreter's and the tokenizer's demo programs, and the interpreter as a library with variables and an invalid
 * expression.
 */
public class ConditionInterpreterTest {

    /**
     * Swaps `System.out` for an autoflushing UTF-8 stream over a byte buffer, so every println
     * reaches the buffer. The original stream is restored in finally, so a `main` that throws
     * still leaves later tests printing to the real console.
     */
    private static String runMain(Runnable main) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void demoProgramsPrintTheirResults() {
        String interpreter = runMain(() -> ConditionInterpreter.main(new String[0]));
        assertTrue(interpreter, interpreter.contains("Input = '(5 > 6) || (6 > 5)' | Result = true"));
        assertTrue(interpreter, interpreter.contains("Input = '((5 > 6) || (6 > 5)) and (\"Meier\" == \"ei\")' | Result = false"));
        // For this input the demo prints the exception's class name in place of a result.
        assertTrue(interpreter, interpreter.contains("Input = '(5 > 6)' | " + InterpreterException.class.getName()));
        assertTrue(interpreter, interpreter.contains("Converted Input = 'Miller contains \"ller\"' | Result = true"));
        assertTrue(interpreter, interpreter.contains("required variable name = 'a'\nrequired variable name = 'b'\nrequired variable name = 'eee'\nrequired variable name = 'XXX'"));

        String tokens = runMain(() -> ParseToken.main(new String[0]));
        assertTrue(tokens, tokens.contains("Token = 'x'\nToken = '('\nToken = '('\nToken = 'aber'\nToken = ')'\nToken = '\"nicht(\"'"));
    }

    @Test
    public void variablesAndInvalidExpressions() throws Exception {
        ConditionInterpreter interpreter = new ConditionInterpreter("(${status} == 200) && (\"${body}\" contains ok)");
        interpreter.addPredefinedVariable("status", "200");
        interpreter.addPredefinedVariable("body", "all ok");
        assertTrue(interpreter.execute());
        // There is one successful replace per variable, one for `status` and one for `body`.
        assertEquals(2, interpreter.getReplaceVariableLiteralsInContent().getNumSuccessfulReplaces());
        // The names come back sorted, `body` before `status`. The name `#bad` in `${#bad}` is not
        // listed.
        assertEquals(List.of("body", "status"), ConditionInterpreter.getRequiredVariableNames("(${status} == 200) && ${body} ${#bad}"));

        HashMap<String, String> variables = new HashMap<>();
        variables.put("n", "10");
        assertFalse(new ConditionalExpression("${n} > 20", variables).compute());
        // With `n` = 10 the second argument expands to `id=10`, the same text as the first
        // argument, and this case is expected to compute true.
        assertTrue(new ConditionalExpression("id=10", "id=${n}", variables).compute());

        // Three malformed inputs: an unknown operator `<>`, a `||` with no right operand, and a
        // trailing `or`.
        for (String invalid : new String[] { "1 <> 2", "(1 < 2) ||", "(1 < 2) && (2 < 3) or" }) {
            try {
                new ConditionInterpreter(invalid).execute();
                // `fail` throws `AssertionError`, which the catch below does not take, so
                // accepting an invalid expression fails the test.
                fail("accepted: " + invalid);
            } catch (InterpreterException expected) {
                // expected
            }
        }
    }
}
