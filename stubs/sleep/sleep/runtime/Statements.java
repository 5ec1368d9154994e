/*
 * Stand-in for the Sleep scripting library, written for this project because no package
 * registry serves that library. Own code, worked out from what the bot calls.
 */
package sleep.runtime;

import java.util.List;

import sleep.engine.Block;

/** The statements of a script, a sub, a closure or a block of an if, while or foreach. */
class Statements extends Block {
    /** One statement: runs in the environment it is given. */
    interface Statement {
        void run(ScriptEnvironment env);
    }

    private final List<Integer> lines;
    private final List<Statement> statements;

    Statements(List<Integer> lines, List<Statement> statements) {
        this.lines = lines;
        this.statements = statements;
    }

    /**
     * Runs each statement until one returns; a Java exception in one is warned of. The line that
     * was running before is running again afterwards.
     */
    public Scalar evaluate(ScriptEnvironment env) {
        int line = env.getLine();
        for (int x = 0; x < statements.size() && env.getReturn() == null; x++) {
            env.setLine(lines.get(x));
            try {
                statements.get(x).run(env);
            }
            catch (RuntimeException ex) {
                env.flagError(ex.toString());
            }
        }
        env.setLine(line);
        Scalar result = env.getReturn();
        return result == null ? SleepUtils.getEmptyScalar() : result;
    }
}
